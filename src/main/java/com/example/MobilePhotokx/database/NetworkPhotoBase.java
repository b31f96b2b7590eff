/*
 * Keeps a local SQLite table, Share_List, of photos received from senders, with each row tied to a
 * sender by fromNumber. Rows arrive through InsertItems as string maps keyed by the colum_name
 * entries. They leave through GetImageList and GetAllImageList as maps of the same keys, with
 * postTime turned into FormatterTime.GetDistance text. The order of colum_name drives both
 * directions: index 9 (picMD5) is skipped and index 13 (postTime) is converted. colloectPic hands
 * one stored row to DownloadImages to save the picture. Each method asks the SQLiteOpenHelper for
 * a handle; the reading methods close it afterwards.
 */
package com.example.MobilePhotokx.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.util.Log;

import com.example.MobilePhotokx.soaptool.DownloadImages;
import com.example.MobilePhotokx.tools.FormatterTime;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Description: 用于与server同步的数据库管理
 */
public class NetworkPhotoBase extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION =DBTableConfig.TABLE_VERSION;
    private static final String TABLE_NAME="Share_List";
    /**
     * Order matters: the loops below address entries by index, skipping 9 (picMD5) and treating 13
     * (postTime) as a time. The table made in onCreate has no picMD5 column, so that key never
     * goes into a row map.
     */
    private String[] colum_name={"pic_name","pic_url","Orientation","take_time","aperture","iso","camera",
            "exposure","focal_length","picMD5","fromNumber","fromUser","Message","postTime"};

    /**
     * Static, so all instances share it; each GetImageList call replaces it with a new list and
     * returns that list.
     */
    private static ArrayList<HashMap<String,String>> list;
    /**
     * Kept for colloectPic, which passes it and its content resolver to DownloadImages.
     */
    private Context mContext=null;
    /**
     * @param context 上下文
     */
    public NetworkPhotoBase(Context context) {
        super(context, DBTableConfig.DATABASE_NAME, null, DATABASE_VERSION);
        mContext=context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // has_Imported is not written anywhere in this class and defaults to '0'; _id is
        // generated, and UpdateUrl finds rows by it.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "pic_name varchar(100) not null,"
                + "pic_url text not null,"
                + "Orientation varchar(50),"
                + "take_time Long not null,"
                + "aperture varchar(50),"
                + "iso varchar(50),"
                + "camera varchar(100),"
                + "exposure varchar(100),"
                + "focal_length varchar(50),"
                + "Message varchar(150),"
                + "postTime varchar(100),"
                + "fromNumber varchar(11) not null,"
                + "fromUser varchar(100) not null,"
                +"has_Imported boolean DEFAULT '0')";

        db.execSQL(sql);
    }

    /**
     * Retries while another thread holds the database. i rises twice per failed pass, once after
     * the 10 ms sleep and once more below, so the loop stops after 10 failed attempts (about 100
     * ms) and returns null. If the sleep is interrupted, i rises only once on that pass.
     */
    private SQLiteDatabase getReadDBThread() {
        SQLiteDatabase sdb = null;
        int i = 0;
        while (true) {
            try {
                sdb = this.getReadableDatabase();
                break;
            } catch (Exception e) {
                Log.e("dblock", "db is locked by other threads!");
            }
            try {
                Thread.sleep(10);
                i++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            i++;
            if (i>=20)
                break;
        }
        return sdb;
    }
    /**
     * 从数据库获取写权限,判断数据库是否被锁
     * @return
     */
    private SQLiteDatabase getWriteDBThread() {
        // Same retry rule as getReadDBThread, but for a writable handle; deletePic uses it and
        // gets null if every attempt fails.
        SQLiteDatabase sdb = null;
        int i = 0;
        while (true) {
            try {
                sdb = this.getWritableDatabase();
                break;
            } catch (Exception e) {
                Log.e("dblock", "db is locked by other threads!");
            }
            try {
                Thread.sleep(10);
                i++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            i++;
            if (i>=20)
                break;
        }
        return sdb;
    }
    /**
     * Left empty, so raising DBTableConfig.TABLE_VERSION changes nothing for this table; onCreate
     * runs only when the database file is first created.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * 清空本地查看的数据
     * @param number 快递员电话
     */
    public void ClearTable(String number) {
        // Removes only the rows whose fromNumber equals number; the overload below removes every
        // row.
        SQLiteDatabase sdb = this.getWritableDatabase();
        String whereClause="fromNumber=?";
        String[] whereArgs={number};
        sdb.delete(TABLE_NAME, whereClause, whereArgs);
    }
    /**
     * 清空本地网络图库全部数据
     */
    public void ClearTable() {
        SQLiteDatabase sdb = this.getWritableDatabase();
        String sql = "Delete from " + TABLE_NAME;
        sdb.execSQL(sql);
    }

    /**
     * 插入数据
     *
     * @param tmp bean类包括本地图片的信息
     */
    public void InsertItems(HashMap<String, String> tmp) {
        // Any exception, including one from stringToLong, is swallowed by the catch below, so
        // nothing is inserted and the caller gets no signal.
        try {
            // Values are read from tmp by the colum_name keys, and a missing key is stored as
            // NULL. A NULL in pic_name, pic_url, take_time, fromNumber or fromUser keeps the row
            // from being stored.
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            for (int i=0; i < colum_name.length; i++) {
                if (i!=9) {
                    if (i==13) {
                        // postTime is stored as the number that stringToLong makes of the text,
                        // which is why the readers parse it back with Long.parseLong.
                        values.put(colum_name[i],FormatterTime.stringToLong(tmp.get(colum_name[i])));
                    }else {
                        values.put(colum_name[i], tmp.get(colum_name[i]));
                    }
                    Log.e("pic"+i,tmp.get(colum_name[i])+"");
                }
            }
            db.insert(TABLE_NAME, null, values);
            Log.e("pic","insert");
        } catch (Exception e) {
        }
    }

    /**
     * 获取好友分享数量
     *
     * @param bsq_num 发送人
     * @return
     */
    public int getCount(String bsq_num) {
        int count = 0;
        Log.e("bsq",bsq_num);
        SQLiteDatabase sdb = this.getReadableDatabase();
        // count(*) always yields one row, so a sender with no rows gets 0 from the query itself.
        String sql = "select count(*) from " + TABLE_NAME + " where fromNumber=?";
        Cursor cursor = sdb.rawQuery(sql, new String[]{String.valueOf(bsq_num)});
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
            Log.e("total",  count+" "+cursor.getCount());
        }
        cursor.close();
        // Readers close their handle after use; the writing methods leave theirs open.
        sdb.close();
        return count;
    }

    /**
     * 获取默认样式图片列表
     *
     * @param number 发送人
     * @return
     */
    public ArrayList<HashMap<String, String>> GetImageList(String number) {
        list = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase sdb = this.getReadableDatabase();
        String sql = "select * from " + TABLE_NAME + " where fromNumber=?";
        Cursor cursor = sdb.rawQuery(sql, new String[]{String.valueOf(number)});
        int count = cursor.getCount();
        Log.e("count"+number,""+count);
        if (count > 0) {
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> tmp = new HashMap<String, String>();
                    for (int i=0; i < colum_name.length; i++) {
                        // Each row becomes a map of the 13 colum_name keys other than picMD5, all
                        // as strings.
                        if (i!=9) {
                            tmp.put(colum_name[i],
                                    cursor.getString(cursor.getColumnIndex(colum_name[i])));
                        }
                        // postTime is first put raw by the step above and then replaced by
                        // GetDistance text. The long overload is tried first; if Long.parseLong
                        // cannot read the stored value, the String overload gets the raw text
                        // instead.
                        if (i==13) {
                            String time=cursor.getString(cursor.getColumnIndex(colum_name[i]));
                            String p_time;
                            try {
                                p_time=new FormatterTime().GetDistance(Long.parseLong(time));
                            } catch (Exception e) {
                                p_time=new FormatterTime().GetDistance(time);
                            }
                            tmp.put(colum_name[i],p_time);
                        }
                    }
                    list.add(tmp);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        sdb.close();
        return list;
    }
    /**
     * Returns the rows of all senders in the same map shape as GetImageList, with values typed as
     * Object.
     */
    public ArrayList<HashMap<String, Object>> GetAllImageList() {
        ArrayList<HashMap<String, Object>> mlist = new ArrayList<HashMap<String, Object>>();
        SQLiteDatabase sdb = this.getReadableDatabase();
        String sql = "select * from " + TABLE_NAME + " ORDER BY postTime DESC";
        Cursor cursor = sdb.rawQuery(sql, null);
        int count = cursor.getCount();
        if (count > 0) {
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, Object> tmp = new HashMap<String, Object>();
                    for (int i=0; i < colum_name.length; i++) {
                        if (i!=9) {
                            tmp.put(colum_name[i],
                                    cursor.getString(cursor.getColumnIndex(colum_name[i])));
                        }
                        if (i==13) {
                            Log.e("postTime-get",cursor.getString(cursor.getColumnIndex(colum_name[i])));
                            String time=cursor.getString(cursor.getColumnIndex(colum_name[i]));
                            // Unlike GetImageList, there is no String fallback here: a postTime
                            // that Long.parseLong cannot read throws out of this method.
                            String p_time=new FormatterTime().GetDistance(Long.parseLong(time));
                            tmp.put(colum_name[i],p_time);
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
     * 更新地址
     *
     * @param id   图片在网络图片库的id
     * @param path 图片地址
     */
    public void UpdateUrl(String id, String path) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("pic_url", path);
        String selection = "_id=?";
        String[] selectionArgs = new String[]{id};
        // The id is matched against _id as a string argument; an id with no row updates nothing.
        db.update(TABLE_NAME, values, selection, selectionArgs);
    }
    public void deletePic(String url){
        SQLiteDatabase db = this.getWriteDBThread();
        // Deletes every row with exactly this pic_url, whichever sender it came from.
        db.delete(TABLE_NAME,"pic_url=?",new String[]{url});
    }
    /**
     * Description: 图片是否已导入本地数据库
     *
     * @param md5
     * @param userNum
     * @return
     */
    private boolean Is_Exist(String md5, String userNum) {

        // True when at least one row has both this picMD5 and this fromNumber; any exception
        // during the query leaves it false.
        boolean exist = false;
        Cursor cursor = null;
        try {

            SQLiteDatabase db = this.getReadableDatabase();
            String sql = "select * from " + TABLE_NAME.trim()
                    + " where picMD5=? and fromNumber=?";
            cursor = db.rawQuery(sql, new String[]{String.valueOf(md5), String.valueOf(userNum)});
            int count = cursor.getCount();
            Log.e("import_sql"+count,sql);
            if (count > 0)
                exist = true;
            else
                exist = false;

        } catch (Exception e) {
        }

        if (cursor != null)
            cursor.close();

        return exist;
    }
    /**
     * 提取图片，保存在照相机下面，以便slat读取
     * @param url url图片地址
     * @param userNumber 分享人（用于保存图片信息）
     * @param handler 返回的信息
     * @return 图片是否已保存在本地
     */
    public boolean colloectPic(String url,String userNumber,Handler handler){
        boolean isCollect=false;
        // Only the first row with this pic_url is used, even if several senders share the same
        // url.
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select * from " + TABLE_NAME
                + " where pic_url=?";
        Cursor cursor=db.rawQuery(sql, new String[]{String.valueOf(url)});
        if(cursor.moveToFirst()){//图片已在本地数据库中
            // postTime goes on raw here, not as GetDistance text.
            HashMap<String, Object> tmp = new HashMap<String, Object>();
            for (int i=0; i < colum_name.length; i++) {
                if (i!=9) {
                    tmp.put(colum_name[i],
                            cursor.getString(cursor.getColumnIndex(colum_name[i])));
                }
            }
            DownloadImages downlaodImages = new DownloadImages(userNumber, mContext, handler);
            downlaodImages.CollectImage(mContext.getContentResolver(), tmp);
            cursor.close();
            // True means only that a matching row was found and handed to CollectImage.
            isCollect=true;//图片已经保存本地
        }else{
            cursor.close();
        }
        return isCollect;
    }
}
