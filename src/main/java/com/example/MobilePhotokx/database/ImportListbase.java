/*
 * Stores per-contact rows in the recv_list SQLite table and also builds the schema of several
 * other helper classes in the same database. Callers pass a contact number, and methods look up,
 * insert, update or delete the rows matched on user_number, returning flags, strings or lists of
 * HashMaps read from the columns. Is_Exist writes the stored last_get of a matched row into the
 * last_date field, and InsertIMGCount relies on that by calling Is_Exist before setIMGcount, which
 * compares the incoming date against it to set has_new. Schema upgrades run as a chain in which
 * each step calls the next, entered at a point chosen from the old version.
 */
package com.example.MobilePhotokx.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class ImportListbase extends SQLiteOpenHelper {
	private static final String TABLE_NAME = "recv_list";
	private static final int DATABASE_VERSION = DBTableConfig.TABLE_VERSION;
	/**
	 * Indexes 0, 1 and 2 name user_number, user_name and has_new; queries in this class reach
	 * those three columns through this array, so reordering it changes which column each method
	 * reads or writes.
	 */
	private String [] colum_name = new String []{"user_number", "user_name", "has_new"};
	/**
	 * Holds the last_get of the row found by the latest Is_Exist call, or "" when none was found
	 * or the lookup failed; it only describes a row right after that call, since every Is_Exist
	 * call overwrites it.
	 */
	private String last_date = "";
	/**
	 * Kept so onCreate and upgrade step 3 can build the other helpers and hand them this helper's
	 * database.
	 */
	private android.content.Context mContext;

	public ImportListbase(Context context) {
		// SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file to decide
		// whether onCreate or onUpgrade runs on first open.
		super(context, DBTableConfig.DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Columns declared boolean hold 0 or 1; ContentValues booleans are bound as 1 or 0, which
		// is why the queries below compare flags with '1' and '0'.
		String Sql_string = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
				" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				colum_name[0] + " varchar(11) not null," +
				colum_name[1] + " varchar(100) not null," +
				"remark varchar(100)," +
				"pic_count INTEGER DEFAULT '0'," +
				"last_get varchar(100)," +
				"machine_id varchar(100)," +
				"has_new boolean DEFAULT '0'," +
				"is_refused boolean DEFAULT '0'," +
				"is_friend boolean DEFAULT '0'," +
				"user_type INTEGER DEFAULT '0'," + 
				"is_selected boolean DEFAULT '0'" +
				")";
		db.execSQL(Sql_string);
		
		// Each helper's onCreate receives this same open database, so their schema is built in
		// this file during this same creation call.
		NetworkPhotoBase npb = new NetworkPhotoBase(mContext);
		npb.onCreate(db);
		
		FlowPhotobase fpb = new FlowPhotobase(mContext);
		fpb.onCreate(db);
		
		FlowHottestPhotobase fhpb = new FlowHottestPhotobase(mContext);
		fhpb.onCreate(db);
		
		FlowSbPhotobase fspb = new FlowSbPhotobase(mContext);
		fspb.onCreate(db);
		
		BlinkPhotobase blpb = new BlinkPhotobase(mContext);
		blpb.onCreate(db);
		new FlowMessagebase(mContext).onCreate(db);
		new FlowHottestMessagebase(mContext).onCreate(db);
		new FlowSbMessagebase(mContext).onCreate(db);

}
	
	/**
	 * Returns true when any row has this number and, as a side effect, sets last_date from that
	 * row; callers that need last_date must read it before calling this again.
	 */
	private boolean Is_Exist(String bsq_num){

		Cursor c = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			String sql = "select * from " + TABLE_NAME.trim()+ " where "+ colum_name[0] +
					"=?";
			c = db.rawQuery(sql, new String[] {String.valueOf(bsq_num)});
			Log.e("sql:", sql);
				int count = c.getCount();
				Log.e("count_exist" + count,last_date+"");
				// Only the first matching row is read, so if the number appears more than once,
				// last_date comes from that first row.
				if(count>0 && c.moveToFirst()){
					last_date=c.getString(c.getColumnIndex("last_get"));
					c.close();
					return true;
				}
				
				
		}catch(Exception e){
			Log.e("fail", "update last get");
		}
		if(c!=null){
			c.close();
		}
		// Reached when no row matched or the query threw; resetting to "" means a following
		// setIMGcount treats any non-empty date as new.
		last_date="";
		return false;
	}
	/**
	 * True only when a row has this number and is_friend is 1; a missing row or any exception
	 * yields false.
	 */
	public boolean IsExistFriend(String add_num){
		Cursor c = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			String sql = "select * from " + TABLE_NAME.trim()+ " where "+ colum_name[0] +
					"=? and "+ "is_friend" +
					"='1'";
			c = db.rawQuery(sql, new String[] {String.valueOf(add_num)});
			Log.e("sql:", sql);
				int count = c.getCount();
				Log.e("count", ""+count);
				if(count>0){
					c.close();
					return true;
				}
		}catch(Exception e){}
		if(c!=null){
			c.close();
		}
		return false;
	}
	
	/**
	 * Reads the fri_* keys from the map; returns true after inserting a new sender, otherwise the
	 * result of setIMGcount, which is false when the date did not change.
	 */
	public boolean InsertIMGCount(HashMap<String, String> tmp){
		String count = tmp.get("fri_count");
		String number = tmp.get("fri_num");
		String name = tmp.get("fri_name");
		String date = tmp.get("fri_date");
		String m_id = tmp.get("fri_machineId");
		
		// Must run before setIMGcount, because it loads last_date that setIMGcount compares
		// against.
		if(Is_Exist(number)){
			Log.e("has_inserted", "true"+last_date+date);
			
			return setIMGcount(number,name,count, date, m_id);
		}else{
			Log.e("has_inserted", "false"+last_date+m_id);
			insertNewShare(name, number,count, date, m_id);

			return true;
		}
	}
	
	/**
	 * Updates name, count, date and machine id for every row with this number, and sets has_new by
	 * comparing date with last_date.
	 */
	private boolean setIMGcount(String bsq_num, String name, String bsq_count, String date, String mId){
		boolean re = true;
		SQLiteDatabase sdb = getWritableDatabase();
		ContentValues cv = new ContentValues();    //实例化ContentValues  
        cv.put(colum_name[1], name);      //添加要更改的字段及内容 
        // bsq_count must be a decimal integer string; Integer.valueOf throws NumberFormatException
        // otherwise, and date must be non-null for the comparison below.
        cv.put("pic_count", Integer.valueOf(bsq_count));
        cv.put("last_get", date);
        cv.put("machine_id", mId);
        // the date differs from the stored one, so there is something new
        if(!date.equals(last_date)){
        	cv.put(colum_name[2], 1);
        	// For example, stored last_get "A" and incoming "B" give has_new 1 and a true result;
        	// incoming "A" gives has_new 0 and false, though the other fields are still written.
        	sdb.update(TABLE_NAME, cv, colum_name[0] + "=?", 
	          		   new String[] {bsq_num});      //执行修改  
        }else{
        	cv.put(colum_name[2], 0);
        	sdb.update(TABLE_NAME, cv, colum_name[0] + "=?", 
	          		   new String[] {bsq_num});
        	re = false;
        	
        }
		return re;
		
	}
	
	/**
	 * Adds a row without checking for an existing number; InsertIMGCount calls it only after
	 * Is_Exist returned false.
	 */
	public void insertNewShare(String sharename, String bsq_num, String count, String date, String machine_Id){
		Log.e("sender_im", bsq_num+"!"+date);
		SQLiteDatabase db = getWritableDatabase();
		ContentValues tmp = new ContentValues();
		tmp.put(colum_name[0], bsq_num);
		tmp.put(colum_name[1], sharename);
		// A freshly inserted sender starts with has_new set to 1.
		tmp.put(colum_name[2], true);
		tmp.put("last_get", date);
		tmp.put("pic_count", count);
		tmp.put("machine_id", machine_Id);
		db.insert(TABLE_NAME, null, tmp);
	}
	
	/**
	 * Inserts the number as a friend when absent, otherwise marks the existing row as a friend
	 * through setAsFriend; the insert path always returns true.
	 */
	public boolean insertNewFriend(String sharename, String bsq_num, String is_refused,String last_get){
		boolean re = true;
		if(!Is_Exist(bsq_num)){
			SQLiteDatabase db = getWritableDatabase();
			ContentValues tmp = new ContentValues();
			tmp.put(colum_name[0], bsq_num);
			tmp.put(colum_name[1], sharename);
			tmp.put("is_friend", true);
			// Only the exact string "0" means not refused; "1", "" or any other value store 1, and
			// a null is_refused throws.
			if(is_refused.equals("0")){
				tmp.put("is_refused", 0);
			}else{
				tmp.put("is_refused", 1);
			}
			tmp.put("last_get", last_get);
			db.insert(TABLE_NAME, null, tmp);
		}
		else{
			// The existing row keeps its last_get here, because setAsFriend writes only the name
			// and the two flags.
			re = setAsFriend(bsq_num, is_refused, sharename);
		}
		return re;
	}
	
	/**
	 * Sets user_type on every row with this number, one update per _id; any exception is caught
	 * and reported as false.
	 */
	public boolean UpdateType(String pxqNum, String type){
		boolean re = true;
		try{
		    SQLiteDatabase db = getWritableDatabase();
		    String sql = "select * from " + TABLE_NAME.trim()+ " where "+ colum_name[0] +
					"=?";
			Cursor c = db.rawQuery(sql, new String[] {String.valueOf(pxqNum)});
			if(c.moveToFirst()){
				do {
					String id = c.getString(c.getColumnIndex("_id"));
					ContentValues cv = new ContentValues();
					// An empty type stores 0; any other string is written as given into the
					// INTEGER column.
					if(type.equals("")){
						Log.e("returnFriList", "0");
						cv.put("user_type", 0);
					}else{
						Log.e("returnFriList", type);
						cv.put("user_type", type);
					}
					db.update(TABLE_NAME, cv, "_id=?",
					  		   new String[] {id});
					Log.e("returnFriList", "success");
				}while (c.moveToNext());
			}
			c.close();
		}catch(Exception e){
			Log.e("returnFriList", "fail");
			re = false;
		}
		return re;
	}
	
	/**
	 * Marks every row with this number as a friend, renames it and sets is_refused with the same
	 * "0"-only rule as insertNewFriend.
	 */
	private boolean setAsFriend(String pxqNum, String is_refused, String name){
		boolean re = true;
		try{
		    SQLiteDatabase db = getWritableDatabase();
		    String sql = "select * from " + TABLE_NAME.trim()+ " where "+ colum_name[0] +
					"=?";
			Cursor c = db.rawQuery(sql, new String[] {String.valueOf(pxqNum)});
			if(c.moveToFirst()){
				do {
					String id = c.getString(c.getColumnIndex("_id"));
					ContentValues cv = new ContentValues();    //实例化ContentValues
					cv.put(colum_name[1], name);
					cv.put("is_friend", true);
					if(is_refused.equals("0")){
						cv.put("is_refused", 0);
					}else{
						cv.put("is_refused", 1);
					}
					db.update(TABLE_NAME, cv, "_id=?", 
							   new String[] {id});
				}while (c.moveToNext());
			}
			c.close();
		}catch(Exception e){
			re = false;
		}
		return re;
	}
	/**
	 * Deletes every row with this number, friend or not, one delete per _id read from the cursor.
	 */
	public void DeleteFriend(String pxqNum){
		SQLiteDatabase db = getWritableDatabase();
	    String sql = "select * from " + TABLE_NAME.trim()+ " where "+ colum_name[0] +
				"=?";
		Cursor c = db.rawQuery(sql, new String[] {String.valueOf(pxqNum)});
		if(c.moveToFirst()){
			do {
				String id = c.getString(c.getColumnIndex("_id"));
				db.delete(TABLE_NAME, "_id=?",
				  		   new String[] {id});
			}while (c.moveToNext());
		}
		c.close();
	}
	
	public void CheckRefused(){
		SQLiteDatabase db = getReadableDatabase();
		String sql = "select * from " + TABLE_NAME.trim() + " where is_friend='1'";
		Cursor c = db.rawQuery(sql, null);
		if(c.moveToFirst()){
			do{
				
			}while(c.moveToNext());
		}
		c.close();
	}
	
	/**
	 * Writes s into is_selected for all rows with the number; GetFriendList later returns it under
	 * "select" as a string.
	 */
	public void updateSelect(String pxqNum, int s){
		SQLiteDatabase sdb = getWritableDatabase();
		ContentValues cv = new ContentValues();    //实例化ContentValues 
		cv.put("is_selected", s);
		sdb.update(TABLE_NAME, cv, colum_name[0] + "=?", 
          		   new String[] {pxqNum});
	}
	
	/**
	 * Setting is_refused to 1 leaves the number out of getCount and GetSenderList().
	 */
	public void ShieldFriend(String pxqNum){
		Log.e("shield", pxqNum);
		SQLiteDatabase sdb = getWritableDatabase();
		ContentValues cv = new ContentValues();    //实例化ContentValues 
		cv.put("is_refused", 1);
		sdb.update(TABLE_NAME, cv, colum_name[0] + "=?", 
          		   new String[] {pxqNum});
	}
	
	/**
	 * Reverses ShieldFriend by setting is_refused back to 0 for all rows with this number.
	 */
	public void CancelShieldFriend(String number){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();    //实例化ContentValues 
		cv.put("is_refused", 0);
		db.update(TABLE_NAME, cv, colum_name[0] + "=?", 
          		   new String[] {number});
	}
	
	/**
	 * Sets has_new to 1 and refreshes the display name; cancleNewLabel clears has_new without
	 * touching the name.
	 */
	public void setNewLabel(String f_Number, String name){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();    //实例化ContentValues 
		cv.put(colum_name[2], 1);
		cv.put(colum_name[1], name);
		db.update(TABLE_NAME, cv, colum_name[0] + "=?", 
          		   new String[] {f_Number});
	}
	
	public void cancleNewLabel(String f_Number){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();    //实例化ContentValues 
		cv.put(colum_name[2], 0);
		db.update(TABLE_NAME, cv, colum_name[0] + "=?", 
          		   new String[] {f_Number});
	}
	
	/**
	 * Collects number and last_get from every friend row, deletes those rows, and returns the
	 * collected list; rows with is_friend 0 remain.
	 */
	public ArrayList<HashMap<String, String>> ClearFriend(){
		ArrayList<HashMap<String,String>> firend_list = new ArrayList<HashMap<String,String>>();
		
		SQLiteDatabase db = getWritableDatabase();
		String sql = "select * from " + TABLE_NAME.trim() + " where is_friend='1'";
		Cursor c = db.rawQuery(sql, null);
		if(c.moveToFirst()){
			do{
				String id = c.getString(c.getColumnIndex("_id"));
				HashMap<String,String> tmp = new HashMap<String,String>();
				String number = c.getString(c.getColumnIndex(colum_name[0]));
				tmp.put("number", number);
				String l_get = c.getString(c.getColumnIndex("last_get"));
				tmp.put("last_get", l_get);
				firend_list.add(tmp);
				db.delete(TABLE_NAME, "_id=?",
				  		   new String[] {id});
			}while(c.moveToNext());
		}
		c.close();
		return firend_list;
	}
	/**
	 * Zeroes pic_count on every row, so GetSenderList() returns nothing until InsertIMGCount
	 * writes counts again; has_new is left as it is.
	 */
	public void ClearLabel(){

		SQLiteDatabase db = getWritableDatabase();
		String sql = "select * from " + TABLE_NAME.trim();
		Cursor c = db.rawQuery(sql, null);
		if(c.moveToFirst()){
			do{
				String id = c.getString(c.getColumnIndex("_id"));
				ContentValues cv = new ContentValues();
				cv.put("pic_count", 0);
				db.update(TABLE_NAME, cv, "_id=?",
		  		   new String[] {id});
			}while(c.moveToNext());
		}
		c.close();
	}
	
	/**
	 * Counts rows whose is_refused is 0, whether or not they are friends.
	 */
	public int getCount(){
		int count = 0;
		SQLiteDatabase sdb = getReadableDatabase();
		String sql = "select count(*) from " + TABLE_NAME.trim() + " where is_refused='0'";
		Cursor c = sdb.rawQuery(sql, null);
		// A count(*) query yields exactly one row, so this loop runs once and leaves count at that
		// value.
		while(c.moveToNext()){
			count = c.getInt(0);
			Log.e("total", ""+count);
		}
		c.close();
		sdb.close();
		return count;
	}
	
	/**
	 * Returns one map per friend row, with a null remark turned into "".
	 */
	public ArrayList<HashMap<String, Object>> GetFriendList(){
		ArrayList<HashMap<String, Object>> user_list=new ArrayList<HashMap<String, Object>>();
		
	    SQLiteDatabase sdb = getReadableDatabase();
	    String sql = "select * from " + TABLE_NAME.trim()+ " where is_friend='1'";
	    Cursor c = sdb.rawQuery(sql, null);
	    if(c.moveToFirst()){
	    	do {
	    		HashMap<String, Object> tmp = new HashMap<String, Object>();
	    		// The 0 placed here under user_type, and the 0 under select, are overwritten a few
	    		// lines below by the column values, select becoming the is_selected string.
	    		tmp.put("user_type", 0);
	    		
	    		String user_name = c.getString(c.getColumnIndex("user_name"));
	    		tmp.put("user_name", user_name);
	    		
	    		String user_number = c.getString(c.getColumnIndex("user_number"));
	    		tmp.put("user_number", user_number);
	    		
	    		String remark = c.getString(c.getColumnIndex("remark"));
	    		if(remark == null)
	    			remark = "";
	    		tmp.put("user_remark", remark);
	    		
	    		tmp.put("select", 0);
	    		tmp.put("is_refused", c.getString(c.getColumnIndex("is_refused")));
	    		tmp.put("user_type", c.getInt(c.getColumnIndex("user_type")));
	    		tmp.put("select", c.getString(c.getColumnIndex("is_selected")));
	    		Log.e("is_refused"+user_number, ""+c.getInt(c.getColumnIndex("user_type")));
	    		user_list.add(tmp);
	    	}while(c.moveToNext());
	    }
	    c.close();
        sdb.close();
		
	    return user_list;
	}
	
	
	/**
	 * Returns non-refused rows that have at least one picture, with flags and counts read as ints.
	 */
	public ArrayList<HashMap<String, Object>> GetSenderList(){
	    ArrayList<HashMap<String, Object>> user_list=new ArrayList<HashMap<String, Object>>();
	    SQLiteDatabase sdb = getReadableDatabase();
	    // SQLite applies the INTEGER affinity of pic_count to '0', so this compares numerically,
	    // not as text.
	    String sql = "select * from " + TABLE_NAME.trim()+ " where pic_count>'0' and is_refused='0'";
	    Cursor c = sdb.rawQuery(sql, null);
	    if(c.moveToFirst()){
	    	do {
	    		HashMap<String, Object> tmp = new HashMap<String, Object>();
	    		tmp.put("user_type", 0);
	    		
	    		String user_name = c.getString(c.getColumnIndex("user_name"));
	    		tmp.put("user_name", user_name);
	    		
	    		String user_number = c.getString(c.getColumnIndex("user_number"));
	    		tmp.put("user_number", user_number);
	    		
	    		String remark = c.getString(c.getColumnIndex("remark"));
	    		if(remark == null)
	    			remark = "";
	    		tmp.put("user_remark", remark);
	    		
	    		tmp.put("is_friend", c.getInt(c.getColumnIndex("is_friend")));
	    		tmp.put("has_new", c.getInt(c.getColumnIndex("has_new")));
	    		tmp.put("pic_count", c.getInt(c.getColumnIndex("pic_count")));
	    		String machine_id = c.getString(c.getColumnIndex("machine_id"));
	    		tmp.put("machine_id", machine_id);
	    		user_list.add(tmp);
	    	}while(c.moveToNext());
	    }
	    c.close();
	    return user_list;
	}
	
	/**
	 * Returns an empty map when no row has this number; otherwise only the first matching row is
	 * mapped.
	 */
	public HashMap<String, Object> GetSenderList(String bsq_num){
	    HashMap<String, Object> tmp = new HashMap<String, Object>();
	    SQLiteDatabase sdb = getReadableDatabase();
	    String sql = "select * from " + TABLE_NAME.trim()+ " where "+ colum_name[0]+
				"=?";
	    Cursor c = sdb.rawQuery(sql, new String[] {String.valueOf(bsq_num)});
	    if(c.moveToFirst()){
	    	
	    		tmp = new HashMap<String, Object>();
	    		tmp.put("user_type", 0);
	    		
	    		String user_name = c.getString(c.getColumnIndex("user_name"));
	    		tmp.put("user_name", user_name);
	    		
	    		String user_number = c.getString(c.getColumnIndex("user_number"));
	    		tmp.put("user_number", user_number);
	    		
	    		String remark = c.getString(c.getColumnIndex("remark"));
	    		if(remark == null)
	    			remark = "";
	    		tmp.put("user_remark", remark);
	    		
	    		tmp.put("is_friend", c.getInt(c.getColumnIndex("is_friend")));
	    		tmp.put("has_new", c.getInt(c.getColumnIndex("has_new")));
	    		tmp.put("pic_count", c.getInt(c.getColumnIndex("pic_count")));
	    		String machine_id = c.getString(c.getColumnIndex("machine_id"));
	    		tmp.put("machine_id", machine_id);
	    		
	    	
	    }
	    c.close();
	    return tmp;
	}
	public void SetRemarkName(String bsq_num, String remark){
		SQLiteDatabase sdb = getWritableDatabase();
		ContentValues cv = new ContentValues();    //实例化ContentValues  
        cv.put("remark", remark);      //添加要更改的字段及内容   
        sdb.update(TABLE_NAME, cv, colum_name[0] + "=?", 
          		   new String[] {bsq_num});      //执行修改 
	}
	
	/**
	 * Returns "" when no row matches, the remark is null or the lookup throws.
	 */
	public String GetRemarkName(String bsq_num){
		 String re = "";
		 try{
		  SQLiteDatabase sdb = getReadableDatabase();
		  String sql = "select * from " + TABLE_NAME.trim() + " where " + colum_name[0] + "=?";
		  Cursor c = sdb.rawQuery(sql, new String[] {String.valueOf(bsq_num)});
		  
		  if(c.moveToFirst()){
		   re = c.getString(c.getColumnIndex("remark"));
		   
		  }
		  
		  c.close();
		  if(re == null)
			  re = "";
		 }catch(Exception e){
			 re = "";
		 }
		  return re;
	}
	
	/**
	 * Returns is_friend as a string, "1" for rows marked as friends; "0" when no row matches, the
	 * value is null or the lookup throws.
	 */
	public String getFriendState(String bsq_num){
		 String re = "0";
		 try{
		  SQLiteDatabase sdb = getReadableDatabase();
		  String sql = "select * from " + TABLE_NAME.trim() + " where " + colum_name[0] + "=?";
		  Cursor c = sdb.rawQuery(sql, new String[] {String.valueOf(bsq_num)});
		  
		  if(c.moveToFirst()){
		   re = c.getString(c.getColumnIndex("is_friend"));
		   
		  }
		  
		  c.close();
		  if(re == null)
			  re = "0";
		 }catch(Exception e){
			 re = "0";
		 }
		  return re;
	}

	/**
	 * Each step ends by calling the next, so entering here runs steps 1 through 4.
	 */
	private void upgradeDatabaseToVersion1(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE recv_list ADD COLUMN user_type INTEGER DEFAULT '0'");
		upgradeDatabaseToVersion2(db);
	}
	
	private void upgradeDatabaseToVersion2(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE recv_list ADD COLUMN is_selected boolean DEFAULT '0'");
		upgradeDatabaseToVersion3(db);
	}
	
	/**
	 * Builds the other helpers' schema in this database, then continues to step 4.
	 */
	private void upgradeDatabaseToVersion3(SQLiteDatabase db) {
		FlowPhotobase fpb = new FlowPhotobase(mContext);
		fpb.onCreate(db);
		
		FlowHottestPhotobase fhpb = new FlowHottestPhotobase(mContext);
		fhpb.onCreate(db);
		
		FlowSbPhotobase fspb = new FlowSbPhotobase(mContext);
		fspb.onCreate(db);
		
		BlinkPhotobase blpb = new BlinkPhotobase(mContext);
		blpb.onCreate(db);	
		new FlowMessagebase(mContext).onCreate(db);
		new FlowHottestMessagebase(mContext).onCreate(db);
		new FlowSbMessagebase(mContext).onCreate(db);
		
		upgradeDatabaseToVersion4(db);
	}
	
	/**
	 * Last step of the chain; ALTER TABLE ADD COLUMN fails if pic_index already exists, and
	 * onUpgrade catches that.
	 */
	private void upgradeDatabaseToVersion4(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE flow_list ADD COLUMN pic_index int DEFAULT '0'");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
		Log.w("Upgrading", "Upgrading database from version " + oldVersion
				+ " to " + currentVersion + ".");
		
		// The entry point follows oldVersion: for example 2 runs steps 1 to 4, 3 runs steps 2 to
		// 4, and 4 through 12 run steps 3 and 4.
		if(oldVersion==2){
			db.beginTransaction();
			try {
				upgradeDatabaseToVersion1(db);
				db.setTransactionSuccessful();
			} catch (Throwable ex) {
				Log.e("Upgrading", ex.getMessage(), ex);
			} finally {
				db.endTransaction();
			}
			return;
		}else if(oldVersion==3){
			db.beginTransaction();
			try {
				upgradeDatabaseToVersion2(db);
				db.setTransactionSuccessful();
			} catch (Throwable ex) {
				Log.e("Upgrading2", ex.getMessage(), ex);
			} finally {
				db.endTransaction();
			}
			return;
		}else if(oldVersion>=4&&oldVersion<13){
			db.beginTransaction();
			try {
				upgradeDatabaseToVersion3(db);
				db.setTransactionSuccessful();
			} catch (Throwable ex) {
				Log.e("Upgrading3", ex.getMessage(), ex);
			} finally {
				db.endTransaction();
			}
			return;
		}else{
			// Reached for old versions 0, 1 and 13 or above, which run step 4 alone.
			db.beginTransaction();
			try {
				upgradeDatabaseToVersion4(db);
				db.setTransactionSuccessful();
			} catch (Throwable ex) {
				Log.e("Upgrading4", ex.getMessage(), ex);
			} finally {
				db.endTransaction();
			}
			return;
		}
	}

}
