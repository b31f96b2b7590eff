/*
 * SQLite helper for message rows tied to a picture id, kept by default in the hottest_message
 * table of the file named by DBTableConfig; the protected constructor points the same logic at
 * another table name. Messages are inserted one at a time, read back oldest first for a single
 * pic_id with create_time turned into text by FormatterTime.GetDistance, and deleted either per
 * pic_id or all at once.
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

public class FlowHottestMessagebase extends SQLiteOpenHelper {

	/**
	 * Index 3 (create_time) is the only column formatted on read, and indexes 1 to 4 are the
	 * columns written on insert.
	 */
	private String[] colum_name = new String[] { "_id",
			"pic_id" , "message" , "create_time" , "sender" };

	/** 数据库名称 */
	private static final String DATABASE_NAME = DBTableConfig.DATABASE_NAME;
	private static final int DATABASE_VERSION = DBTableConfig.TABLE_VERSION;

	// 数据库表名称
	private final String TABLE_NAME;

	private Context mContext = null;

	public FlowHottestMessagebase(Context context) {
		this(context, "hottest_message");
	}

	/** The same rows and rules in another table (FlowMessagebase, FlowSbMessagebase). */
	protected FlowHottestMessagebase(Context context, String tableName) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
		TABLE_NAME = tableName;
	}

	/**
	 * Runs only when the shared database file is first created, and creates only this instance's
	 * table.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {

		// 下面…为我们新建的表的字段
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "pic_id INTEGER not null," + "message text not null,"
				+ "create_time datetime not null,"
				+ "sender varchar(11) not null)";

		sqLiteDatabase.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

	}

	/**
	 * 获取已经接受的消息
	 * 
	 * @return List
	 */
	public ArrayList<HashMap<String, Object>> GetMessageList(String pic_id) {
		ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
		SQLiteDatabase sdb = getReadableDatabase();

		String sql = "select * from " + TABLE_NAME + " where pic_id=?" +
				" ORDER BY "
				+ "create_time ASC";
		// pic_id is bound as text. INTEGER affinity on the column converts a numeric string such
		// as "42" before comparing, so it still matches.
		Cursor cursor = sdb.rawQuery(sql, new String[] { String.valueOf(pic_id) });
		int count = cursor.getCount();
		if (count > 0) {
			HashMap<String, Object> tmp = new HashMap<String, Object>();
			if (cursor.moveToFirst()) {
				do {
					tmp =  new HashMap<String, Object>();
					// copyfrom：从第一个向后查找
					for (int i = 1, len = colum_name.length; i < len; i++) {
						// Every value, pic_id included, is stored in the map as a String, even
						// though the map is typed Object.
						if (i == 3) {
							String str_time = cursor.getString(cursor.getColumnIndex(colum_name[i]));
							FormatterTime formatterTime = new FormatterTime();
							String p_time = formatterTime.GetDistance(Long.valueOf(str_time));
							tmp.put(colum_name[i], p_time);
						} else {
							tmp.put(colum_name[i], cursor.getString(cursor
									.getColumnIndex(colum_name[i])));
						}
					}
					mList.add(tmp);
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		sdb.close();
		return mList;
	}

	/**
	 * 添加值
	 * 
	 * @param tmp
	 */
	public void InsertItem(HashMap<String, Object> tmp, String pic_id) {
		// Unlike GetMessageList, this method leaves the database open after the insert.
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(colum_name[1], pic_id);
		// message, create_time and sender must all be present, or toString() throws
		// NullPointerException. create_time should be numeric text, because GetMessageList parses
		// it with Long.valueOf. SQLite does not enforce varchar(11), so a longer sender is stored
		// as given.
		values.put(colum_name[2], tmp.get("message").toString());
		values.put(colum_name[3], tmp.get("create_time").toString());
		values.put(colum_name[4], tmp.get("sender").toString());

		db.insert(TABLE_NAME, null, values);
	}

	/**
	 * 清空表根据pic_id
	 */
	public void ClearTable(String pic_id) {
		SQLiteDatabase sdb = getWritableDatabase();
		// Deletes only the rows with this pic_id in this instance's table. The count of deleted
		// rows is discarded.
		String whereClause = colum_name[1]+"=?";// 删除的条件
		String[] whereArgs = { pic_id };// 删除的条件参数
		sdb.delete(TABLE_NAME, whereClause, whereArgs);
	}

	/**
	 * 清空表
	 */
	public void ClearTable() {
		// Removes every row from this table only, leaving other tables in the shared file
		// untouched.
		SQLiteDatabase sdb = getWritableDatabase();
		String sql = "Delete from " + TABLE_NAME;
		sdb.execSQL(sql);
	}
}
