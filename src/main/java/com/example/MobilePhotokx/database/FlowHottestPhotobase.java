/*
 * Stores the photo list the server returns in one SQLite table, one row per pic_id, and reads it
 * back as maps of column name to text. Rows go in through InsertFlowItem, which skips a pic_id
 * already stored. They come out of GetAllImageList in _id order, which is the order they were
 * inserted, with take_time turned into readable text. The protected constructors and the
 * InsertFlowItem that takes ContentValues let subclasses reuse every method on another table and
 * add their own columns. The remaining methods change rows by pic_id or by sender_number, or empty
 * the table.
 */
package com.example.MobilePhotokx.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.example.MobilePhotokx.tools.FormatterTime;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 这里是最热漂流照片的数据库
 */
public class FlowHottestPhotobase extends SQLiteOpenHelper {

	/**
	 * Positions matter here. Index 3 is read as take_time, and indexes 1 to 10 are read by
	 * position.
	 */
	private String[] colum_name = new String[] { "_id",
			"pic_id" , "pic_url" , "take_time" , "collect_num" , "praised" , "followed" ,
			"message" , "sender" , "sender_number" , "expanded"};

	/** 数据库名称 */
	private static final String DATABASE_NAME = DBTableConfig.DATABASE_NAME;
	/**
	 * Subclasses share this database name and version, so their tables sit in the same database
	 * file as hottest_list.
	 */
	private static final int DATABASE_VERSION = DBTableConfig.TABLE_VERSION;

	// 数据库表名称
	private final String tableName;
	/** Columns a subclass adds after expanded (FlowPhotobase's pic_index), or "". */
	private final String extraColumns;

	private Context mContext = null;

	public FlowHottestPhotobase(Context context) {
		this(context, "hottest_list");
	}

	/** The same rows and rules in another table (FlowSbPhotobase). */
	protected FlowHottestPhotobase(Context context, String tableName) {
		this(context, tableName, "");
	}

	/** The same rows and rules in another table with more columns (FlowPhotobase). */
	protected FlowHottestPhotobase(Context context, String tableName, String extraColumns) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
		this.tableName = tableName;
		// extraColumns is pasted into the CREATE TABLE text as it stands, so a non-empty value
		// must start with a comma.
		this.extraColumns = extraColumns;
	}

	/**
	 * take_time holds the epoch milliseconds as text. ImportListbase calls this with its own db, so
	 * it must not fail when the table already exists.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {

		// 下面…为我们新建的表的字段
		String sql = "CREATE TABLE IF NOT EXISTS " + tableName + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "pic_id varchar(100) not null," + "pic_url text not null,"
				+ "take_time datetime not null," + "collect_num varchar(50) DEFAULT '0',"
				+ "praised varchar(10) DEFAULT '0'," + "followed varchar(10) DEFAULT '0',"
				+ "message text DEFAULT ''," + "sender varchar(100) DEFAULT '',"
				+ "sender_number varchar(100) DEFAULT ''," + "expanded varchar(10) DEFAULT '0'"
				+ extraColumns + ")";

		sqLiteDatabase.execSQL(sql);
	}

	/**
	 * Empty, so a higher DATABASE_VERSION opens the file without altering any table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

	}

	/**
	 * 所有的漂流照片，按服务器返回的排行顺序
	 * 
	 * @return List<HashMap<String,String>>
	 */
	public ArrayList<HashMap<String, String>> GetAllImageList() {
		ArrayList<HashMap<String, String>> mlist = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase sdb = getReadableDatabase();

		// _id grows with each insert, so ascending _id returns rows in the order InsertFlowItem
		// added them.
		String sql = "select * from " + tableName
				+ " ORDER BY "
				+ BaseColumns._ID + " ASC";
		Cursor cursor = sdb.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			do {
				HashMap<String, String> tmp = new HashMap<String, String>();
				// Starts at 1 to leave _id out of the maps. expanded, at the last index, is
				// included.
				for (int i = 1, len = colum_name.length; i < len; i++) {
					if (i == 3) {
						// take_time is stored as epoch milliseconds text and handed out as
						// whatever FormatterTime.GetDistance makes of it. A stored value that is
						// not a whole number makes Long.valueOf throw out of this method.
						String str_time = cursor.getString(cursor.getColumnIndex(colum_name[i]));
						FormatterTime formatterTime = new FormatterTime();
						String p_time = formatterTime.GetDistance(Long.valueOf(str_time));
						tmp.put(colum_name[i], p_time);
					} else {
						tmp.put(colum_name[i], cursor.getString(cursor
								.getColumnIndex(colum_name[i])));
					}
				}
				mlist.add(tmp);
			} while (cursor.moveToNext());
		}
		cursor.close();
		sdb.close();
		return mlist;
	}

	/**
	 * 同 GetAllImageList，给首页列表用
	 * 
	 * @return List<HashMap<String,Object>>
	 */
	public ArrayList<HashMap<String, Object>> GetAllImageItem() {
		ArrayList<HashMap<String, Object>> mlist = new ArrayList<HashMap<String, Object>>();
		// Each row is copied into a HashMap with Object values; the strings inside are the same
		// ones.
		for (HashMap<String, String> item : GetAllImageList()) {
			mlist.add(new HashMap<String, Object>(item));
		}
		return mlist;
	}

	/**
	 * 添加值
	 * 
	 * @param flow_item
	 */
	public void InsertFlowItem(HashMap<String, String> flow_item) {
		// The plain table has no extra columns, so the ContentValues starts empty.
		InsertFlowItem(flow_item, new ContentValues());
	}

	/**
	 * 添加值，连同子类自己的列（cv）
	 */
	protected void InsertFlowItem(HashMap<String, String> flow_item, ContentValues cv) {
		SQLiteDatabase sdb = getWritableDatabase();

		String pic_id = flow_item.get("pic_id");
		// When the pic_id is already in the table, the call does nothing, so loading the same page
		// twice adds no duplicates.
		if (!this.Has_Imported(pic_id)) {


			// The map keys match the column names except z_num, which fills collect_num. expanded
			// is not set and takes its default of '0'. The values go into cv, so any subclass
			// values already placed there end up in the same row.
			cv.put(colum_name[1], pic_id);
			cv.put(colum_name[2], flow_item.get("pic_url"));
			cv.put(colum_name[3], flow_item.get("take_time"));
			cv.put(colum_name[4], flow_item.get("z_num"));
			cv.put(colum_name[5], flow_item.get("praised"));
			cv.put(colum_name[6], flow_item.get("followed"));
			cv.put(colum_name[7], flow_item.get("message"));
			cv.put(colum_name[8], flow_item.get("sender"));
			cv.put(colum_name[9], flow_item.get("sender_number"));

			// A null for pic_id, pic_url or take_time breaks a not null constraint. insert then
			// returns -1 and adds nothing.
			sdb.insert(tableName, null, cv);
		}
	}

	/**
	 * 判断是否已经存在了这张照片（pic_id）
	 */
	private boolean Has_Imported(String pic_id) {
		SQLiteDatabase sdb = getReadableDatabase();
		String sql = "select count(*) from " + tableName
				+ " where pic_id=?";
		// String.valueOf turns a null pic_id into the text null, which is then matched as an
		// ordinary string.
		Cursor cursor = sdb.rawQuery(sql, new String[] { String.valueOf(pic_id) });
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count > 0;
	}

	/**
	 * 删除一张照片
	 */
	public void DeleteRecord(String pic_id) {
		SQLiteDatabase sdb = getWritableDatabase();
		// Removes every row with that pic_id. When none match, the table is unchanged.
		sdb.delete(tableName, colum_name[1] + "=?", new String[] { pic_id });
	}

	/**
	 * 点赞后保存新的点赞数
	 */
	public void UpdatePraiseNumber(String pic_id, int praise_num) {
		SQLiteDatabase sdb = getWritableDatabase();
		ContentValues cv = new ContentValues();
		// The count is stored as text, and praised is set to '1'; nothing in this class sets it
		// back to '0'.
		cv.put(colum_name[4], "" + praise_num);
		cv.put(colum_name[5], "1");
		sdb.update(tableName, cv, colum_name[1] + "=?", new String[] { pic_id });
	}

	/**
	 * 关注或取消关注这个用户的所有照片
	 */
	public void UpdateFollowState(String sender_number, boolean followed) {
		SQLiteDatabase sdb = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(colum_name[6], followed ? "1" : "0");
		// Matches on sender_number, so every stored photo from that sender changes together.
		sdb.update(tableName, cv, colum_name[9] + "=?", new String[] { sender_number });
	}

	/**
	 * 清空表
	 */
	public void ClearTable() {
		SQLiteDatabase sdb = getWritableDatabase();
		// Removes the rows but keeps the table. AUTOINCREMENT keeps _id counting up from where it
		// left off.
		String sql = "Delete from " + tableName;
		sdb.execSQL(sql);
	}
}
