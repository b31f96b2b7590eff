/*
 * Loads every image record from the MediaStore external images table, newest first by DATE_TAKEN,
 * and groups the files larger than 20480 bytes by parent directory. The grouping runs once,
 * synchronously, in the constructor: filesList gets one directory path per row in first-seen
 * order, and imgs_list maps each directory to its images as id/thumb/path maps. getView shows the
 * MediaStore micro thumbnail of a directory's first (newest) image and its name with the image
 * count. getFilesList hands callers a directory's image maps by row, and queryImageThumbnailByPath
 * is a static lookup of an image's thumbnail file.
 */
package com.example.MobilePhotokx.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.MobilePhotokx.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MultiFileLineAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Keyed by parent directory path; each value holds HashMap<String,String> entries with keys
     * id, thumb and path, in cursor order, so index 0 is the directory's newest image.
     */
    private HashMap<String, ArrayList<Object>> imgs_list=new HashMap<String, ArrayList<Object>>();
    /**
     * Row order for the adapter: a directory sits at the position where its first kept image was
     * met, so the directory holding the newest image comes first.
     */
    private ArrayList<String> filesList=new ArrayList<String>();
    private LayoutInflater mInflater;
    class ViewHolder{
    	ImageView imageView;
    	TextView fileNameView;
    	
    }
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
	public MultiFileLineAdapter(Context context){
		mContext=context;
		mInflater=LayoutInflater.from(mContext);
		
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.loading)
		.showImageForEmptyUri(R.drawable.loading)
		.showImageOnFail(R.drawable.fail_loading)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		// Fills imgs_list as a side effect and returns the matching key list, so both collections
		// agree once construction ends.
		filesList = getSystemPhotoList(mContext);
	}
	/**
	 * 一次性获取所有图片，然后按所在目录分组
	 * 
	 * @param context
	 * @return
	 */
	private ArrayList<String> getSystemPhotoList(Context context) {
		ArrayList<String> result=new ArrayList<String>();
	    Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	    ContentResolver mContentResolver = context.getContentResolver();
	    // A null projection returns all columns, and the DESC sort makes the first image added for
	    // each folder its most recent one.
	    Cursor mCursor = mContentResolver.query(mImageUri, null, null, null, MediaStore.Images.Media.DATE_TAKEN+" DESC");
	    if(null==mCursor||mCursor.getCount()<=0){
	    	// No images: an empty folder list, which getCount reads as no rows.
	    	result=new ArrayList<String>();
	    }else{   //获取图片按照拍摄时间排序，并按目录分组处理
	       while (mCursor.moveToNext()) {
	        // 获取图片的路径
	        int columnIndex = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        String path = mCursor.getString(columnIndex);
	        
	        File file=new File(path);
	        long nSize=file.length();
	        // 20*1024 is 20480 bytes: a 20480-byte file is skipped and a 20481-byte one is kept.
	        if(file.exists()&&nSize>20*1024){ // 如果不大于20K,不处理
	              int image_id =  mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.Media._ID)); 
	              // Stored as an empty string, the value MultiGridAdapter.getView checks before
	              // looking up a thumbnail path.
	              String thumb_path = "";
	              String parent_file=file.getParent();
	              Log.e("path", thumb_path);
	              
	      		// A folder is in result exactly when imgs_list has a list for it, since the else
	      		// branch adds both together, so the get here does not return null.
	      		if(result.contains(parent_file)){
	      			HashMap<String, String> data=new HashMap<String, String>();
	          		// The id is kept as a decimal string and parsed back with Integer.parseInt in
	          		// getView.
	          		data.put("id", ""+image_id);
	          		data.put("thumb", thumb_path);
	          		data.put("path", path);
	          		imgs_list.get(parent_file).add(data);
	          	}else{
	          		result.add(parent_file);
	          		ArrayList<Object> itemList=new ArrayList<Object>();
	          		HashMap<String, String> data=new HashMap<String, String>();
	          		data.put("id", ""+image_id);
	          		data.put("thumb", thumb_path);
	          		data.put("path", path);
	          		itemList.add(data);
	          		imgs_list.put(parent_file,itemList);
	          	}
	         
	          }
	       }
	      
	    }
	    return result;
	}
	/** 
	 * 根据原始图片id，查询缩略图路径  
	 * @param context 
	 * @param image_id 原始图片id 
	 * @return 
	 */  
	public static String queryImageThumbnailByPath(Context context, String image_id){  
	    // Looks up the thumbnails row whose IMAGE_ID matches image_id and reads only its DATA
	    // column; no row gives null.
	    Uri thumImgUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;  
	    String[] projection = { MediaStore.Images.Thumbnails.DATA };// 只查询缩略图路径字段  
	    String selection = MediaStore.Images.Thumbnails.IMAGE_ID + " = ? ";// 以原始图片ID查找对应的缩略图  
	    String[] selectionArgs = {String.valueOf(image_id)};
	      
	    Cursor cursor = query(context, thumImgUri, projection, selection, selectionArgs);  
	    String thumbnail = null;  
	    // Only the first matching row is used.
	    if(cursor.moveToFirst()){  
            // 获取缩略图的存放路径              
            int thumb_path_index =  cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
            thumbnail = cursor.getString(thumb_path_index);
	    }  
	    cursor.close();  
	    // 关闭cursor  
	    if(thumbnail!=null){
	    	File file=new File(thumbnail);
	    	// A recorded path whose file no longer exists is reported as null, so callers get
	    	// either an existing file path or null.
	    	if(!file.exists()){
	    		thumbnail=null;
	    	}
	    }
	    return thumbnail;  
	}
	  
	/**
	 * Runs the query with no sort order and returns the resolver's cursor as is.
	 */
	private static Cursor query(Context context, Uri uri, String[] projection,  
	        String selection, String[] selectionArgs) {  
	    ContentResolver resolver = context.getContentResolver();  
	    Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null);  
	     
	    return cursor;  
	}
	@Override
	public int getCount() {
		return filesList.size();
	}
	
	/**
	 * Returns the list held in imgs_list itself, not a copy, so changes to it alter the count
	 * getView shows.
	 */
	public ArrayList<Object> getFilesList(int position){
		String path=filesList.get(position);
		return imgs_list.get(path);
	}

	@Override
	public Object getItem(int position) {
		return filesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder viewHolder=null;
		// Inflates and caches the child views in a ViewHolder only for a new row; recycled rows
		// reuse the holder from the tag.
		if(null==convertView){
			convertView=mInflater.inflate(R.layout.multi_line, null);
			viewHolder=new ViewHolder();
			viewHolder.imageView=(ImageView) convertView.findViewById(R.id.thumb);
			viewHolder.fileNameView=(TextView) convertView.findViewById(R.id.thumb_file);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder) convertView.getTag();
		}
		String fileName=filesList.get(position);
		
		ArrayList<Object> fileImages=imgs_list.get(fileName);
		// Every list is created with one entry, so index 0 exists and is the folder's newest
		// image.
		String id=((HashMap<String, String>) fileImages.get(0)).get("id");
		int pic_id=Integer.parseInt(id);
		// Fetches the micro thumbnail from MediaStore on the calling thread for every bind.
		viewHolder.imageView.setImageBitmap(GetThumbBitmap(pic_id));
		
		// Keeps the text after the last slash, so "/sdcard/DCIM/Camera" with 12 images is shown as
		// "Camera(12)".
		String name=fileName.substring(fileName.lastIndexOf("/")+1, fileName.length());
		viewHolder.fileNameView.setText(name+"("+fileImages.size()+")");
		return convertView;
	}
	private Bitmap GetThumbBitmap(int id) {
		Bitmap bitmap=null;
    	BitmapFactory.Options o=new BitmapFactory.Options();
    	o.inDither=false;
    	// RGB_565 uses 2 bytes per pixel and drops alpha.
    	o.inPreferredConfig=Bitmap.Config.RGB_565;
    	ContentResolver cr = mContext.getContentResolver();
    	bitmap=MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND,o);
        
         return bitmap;
    }

}
