/*
 * SQLite helper for the blink_list table of photo records in the database file named by
 * DBTableConfig, which FlowHottestMessagebase also opens. A row is inserted only when its pic_url
 * is not already stored. Rows are read back newest first, either for one sender number or for all
 * senders. Each read copies every column except _id into a string map, turns take_time into text
 * with FormatterTime.GetDistance, then closes the cursor and the database.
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
 * 这里是快闪的数据库
 */
public class BlinkPhotobase  extends SQLiteOpenHelper {

	/**
	 * Column order matters. Readers skip index 0 (_id) and format index 2 (take_time), and
	 * InsertBlinkItem addresses columns by index 1 to 4.
	 */
	private String[] colum_name = new String[] { "_id",
			"pic_url" , "take_time" , "sender_name" , "sender_number" , "latitude" , "longitude" , "location"};

	/** 数据库名称 */
	private static final String DATABASE_NAME = DBTableConfig.DATABASE_NAME;
	private static final int DATABASE_VERSION = DBTableConfig.TABLE_VERSION;

	// 数据库表名称
	private static final String TABLE_NAME = "blink_list";

	private Context mContext = null;

	public BlinkPhotobase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file does not exist yet. IF NOT EXISTS
	 * keeps the statement harmless if the table is already present.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {

		// 下面…为我们新建的表的字段
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "pic_url text not null," + "take_time datetime not null,"
				+ "sender_name varchar(100) DEFAULT ''," + "sender_number varchar(100) DEFAULT '',"
				+ "latitude varchar(100)," + "longitude varchar(100)," + "location text DEFAULT '')";

		sqLiteDatabase.execSQL(sql);
	}

	/**
	 * Runs when DBTableConfig.TABLE_VERSION rises, but changes nothing, so existing tables keep
	 * their old schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

	}

	/**
	 * 根据这个手机号已经存在的照片
	 * 
	 * @return List<HashMap<String,String>>
	 */
	public ArrayList<HashMap<String, String>> GetImageListbyNumber(String userNumber) {
		ArrayList<HashMap<String, String>> mlist = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase sdb = getReadableDatabase();

		String sql = "select * from " + TABLE_NAME + " where sender_number=?" +
				" ORDER BY "
				+ "take_time DESC";
		// A null userNumber becomes the literal text "null", which matches only rows whose
		// sender_number is that text.
		Cursor cursor = sdb.rawQuery(sql, new String[] { String.valueOf(userNumber) });
		int count = cursor.getCount();
		// With no matching rows the loop is skipped and an empty list is returned, never null.
		if (count > 0) {
			HashMap<String, String> tmp = new HashMap<String, String>();
			if (cursor.moveToFirst()) {
				do {
					tmp = new HashMap<String, String>();
					// copyfrom：从第一个向后查找
					for (int i = 1, len = colum_name.length; i < len; i++) {
						if (i == 2) {
							String str_time = cursor.getString(cursor.getColumnIndex(colum_name[i]));
							FormatterTime formatterTime = new FormatterTime();
							// take_time is stored as the text of a long. A non-numeric value makes
							// Long.valueOf throw NumberFormatException, and the map holds the
							// GetDistance text rather than the raw number.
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
		}
		cursor.close();
		// The list is fully built before the cursor and database close, so callers never depend on
		// either.
		sdb.close();
		return mlist;
	}

	/**
	 * 所有的快闪照片，按拍摄时间倒序
	 * 
	 * @return List<HashMap<String,String>>
	 */
	public ArrayList<HashMap<String, String>> GetAllImageList() {
		ArrayList<HashMap<String, String>> mlist = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase sdb = getReadableDatabase();

		String sql = "select * from " + TABLE_NAME
				+ " ORDER BY "
				+ "take_time DESC";
		// Has no selection arguments and uses the same row mapping as GetImageListbyNumber, so an
		// empty table yields an empty list.
		Cursor cursor = sdb.rawQuery(sql, null);
		int count = cursor.getCount();
		if (count > 0) {
			HashMap<String, String> tmp = new HashMap<String, String>();
			if (cursor.moveToFirst()) {
				do {
					tmp = new HashMap<String, String>();
					// copyfrom：从第一个向后查找
					for (int i = 1, len = colum_name.length; i < len; i++) {
						if (i == 2) {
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
		}
		cursor.close();
		sdb.close();
		return mlist;
	}

	/**
	 * 添加值
	 * 
	 * @param blink_item
	 */
	public void InsertBlinkItem(HashMap<String, String> blink_item) {
		SQLiteDatabase sdb = getWritableDatabase();

        String pic_url = blink_item.get("pic_url");
        // Skips the insert when a row with the same pic_url exists, so importing the same photo
        // twice stores it once.
        if (!this.Has_Imported(pic_url)) {

            ContentValues cv = new ContentValues();

            cv.put(colum_name[1], pic_url);
            // take_time is NOT NULL, so a map without it makes insert() return -1 rather than
            // throw, and nothing is stored.
            cv.put(colum_name[2], blink_item.get("take_time"));
            // A missing sender_number key makes toString() throw NullPointerException. Latitude,
            // longitude and location are never written here, so they take their column defaults:
            // NULL for the two coordinates and '' for location.
            String number = blink_item.get(colum_name[4]).toString();
            cv.put(colum_name[4], number);
            cv.put(colum_name[3], blink_item.get(colum_name[3]));

            sdb.insert(TABLE_NAME, null, cv);
        }
		sdb.close();
	}

    /**
     * 判断是否已经存在了这条！这条的pic_url
     * count>0：已经存在了这条数据，返回true。
     * false：数据库中的数据并没有这条！
     * @param pic_url
     * @return
     */
    private boolean Has_Imported(String pic_url) {
        // 判断是否有重复的数据了，防止插入重复的数据
        {
            SQLiteDatabase sdb = getReadableDatabase();
            // 根据pic_url判断是否已经插入了这条数据了，count>0，已经含有这条了。
            String sql = "select count(*) from " + TABLE_NAME
                    + " where pic_url=?";
            // count(*) always returns exactly one row, so moveToFirst succeeds even when nothing
            // matches. The count is read from the column literally named count(*).
            Cursor cursor = sdb.rawQuery(sql, new String[] { String.valueOf(pic_url) });

            if ( cursor.moveToFirst()){
                int count = cursor.getInt(cursor.getColumnIndex("count(*)"));
                if(count>0){
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
        }
        return false;
    }

	/**
	 * 清空表
	 */
	public void ClearTable() {
		// Deletes every row but keeps the table. Unlike the read and insert methods, it leaves the
		// database open.
		SQLiteDatabase sdb = getWritableDatabase();
		String sql = "Delete from " + TABLE_NAME;
		sdb.execSQL(sql);
	}
}
