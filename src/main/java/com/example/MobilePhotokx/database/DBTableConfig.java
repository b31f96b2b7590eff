/*
 * Holds the database file name and schema version used by the SQLite helpers.
 */
package com.example.MobilePhotokx.database;

public class DBTableConfig {

	/** 数据库名称 */
	public static final String DATABASE_NAME = "picture_bsq.db";
	public static int TABLE_VERSION = 14;
}
