/*
 * Copies photos and writes JPEG thumbnails on external storage, returning the path of the written
 * file. copy_createThumbfile picks a free timestamp name in the thumbnail folder. CreateThumbnails
 * decodes, scales and rotates the picture, and SaveThumbnail writes it at quality 100.
 * CopySourcePic copies a file byte for byte into a per-day folder under MyPhoto. CollectPhoto
 * saves a Bitmap into a per-user folder. Failures mostly return an empty string, except
 * CollectPhoto, which returns null.
 */
package com.example.MobilePhotokx.webtool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileManagement {
	/**
	 * Root for copied originals; CopySourcePic adds a yyyy-MM-dd subfolder per day.
	 */
	private final static String source_to=Environment.getExternalStorageDirectory()+"/MyPhoto/";
	/**
	 * Returns an empty string if the source is missing, not a regular file, unreadable or cannot
	 * be thumbnailed. orientation must parse as an integer, because the parse below is outside any
	 * try.
	 */
	public String copy_createThumbfile(String source_path,String orientation,int Is_verti)
	{
   	 File fromFile=new File(source_path);
   	 String to_thumpath="";
   	 if(!fromFile.exists()){
   		 return "";
   	 }
   	 else if(!fromFile.isFile()){
   		 return "";
   	 }
   	 else if(!fromFile.canRead()){
   		 return "";
   	 }
   	 else{
   	 
   	 long date=System.currentTimeMillis();
   	 to_thumpath="/mnt/sdcard/DCIM/.thumbnails/"+date+".jpg";
	 File toFile=new File(to_thumpath);   	
     if(!toFile.getParentFile().exists()){
    	 toFile.getParentFile().mkdirs();
     }
     // The name comes from the current milliseconds, so this loop spins until the clock moves to
     // an unused value.
     while(toFile.exists()){
    	 date=System.currentTimeMillis();
    	 to_thumpath="/mnt/sdcard/DCIM/.thumbnails/"+date+".jpg";
    	 toFile=new File(to_thumpath);
     }
   	 //create and save the thumbnail
     int dire=Integer.valueOf(orientation).intValue();
     
     Log.e("orientation_copy", orientation+"  "+dire);
     Bitmap thumb_bitmap=CreateThumbnails(source_path,dire,Is_verti);
     if(thumb_bitmap!=null)
        to_thumpath=SaveThumbnail(thumb_bitmap,to_thumpath);
     else {
    	 to_thumpath="";
    	
	}
     return to_thumpath;
   	 }
	}	
	
	/**
	 * Any failure, such as decodeFile returning null for an unreadable file, is caught and gives
	 * null.
	 */
	private Bitmap CreateThumbnails(String filepath,int orientation,int Is_verti)
	{
		Bitmap re_bmp=null;
		
		try{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads one pixel in eight per side, so a 4000x3000 photo decodes at 500x375.
		options.inSampleSize=8;		
		Bitmap raw_bmp=BitmapFactory.decodeFile(filepath, options);
		int height;    //thumbnail height
		int width;     //thumbnail width
		int ro=0;        //this sign is rotate
		height=raw_bmp.getHeight();
		width=raw_bmp.getWidth();
		// Keeps the aspect ratio while fitting portrait images to 320 high and others to 400 wide.
		// For example, 375x500 (w x h) becomes 240x320, and 500x375 becomes 400x300.
		if(height>width){
			width=(int) (width*(320/(double)(height)));
			height=320;
			ro=1;
		}
		else{
			height=(int) (height*(400/(double)(width)));
			width=400;		
		}
		Log.e("thumb_pic",height+" "+width);
		Matrix m =null;
		Bitmap scaled_bmp=ThumbnailUtils.extractThumbnail(raw_bmp, width, height);
		// Codes 1, 2 and 3 rotate by 90, 180 and 270 degrees. Any other value keeps the scaled
		// bitmap unchanged.
		switch(orientation){
		case 1:
			 //旋转90
			m=new Matrix();
			m.postRotate(90);
			re_bmp=Bitmap.createBitmap(scaled_bmp, 0, 0, scaled_bmp.getWidth(), scaled_bmp.getHeight(), m,true);
			ro=(ro+1)%2;		
			break;
		case 2:
			 //旋转180
			m=new Matrix();
			m.postRotate(180);
			re_bmp=Bitmap.createBitmap(scaled_bmp, 0, 0, scaled_bmp.getWidth(), scaled_bmp.getHeight(), m,true);			
			break;
		case 3:
			 //旋转270
			m=new Matrix();
			m.postRotate(270);
			re_bmp=Bitmap.createBitmap(scaled_bmp, 0, 0, scaled_bmp.getWidth(), scaled_bmp.getHeight(), m,true);
			ro=(ro+1)%2;
			break;
		default:
			re_bmp=scaled_bmp;
			break;
		}
		}catch(Exception e){
			e.printStackTrace();
			re_bmp=null;
		}	
		return re_bmp;
	}	
	/**
	 * Returns to_path as given in every case; write errors are only logged.
	 */
	private String SaveThumbnail(Bitmap thumb_bit,String to_path){
		String thumb_path=to_path;
		File file_thumb=new File(thumb_path);
		try{
			FileOutputStream out=new FileOutputStream(file_thumb);
			if(thumb_bit.compress(Bitmap.CompressFormat.JPEG, 100, out)){
				out.flush();
				out.close();
			}			
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return thumb_path;		
	}	
	/**
	 * pic_name must contain a dot, or the substring above throws before any check. Missing,
	 * non-file or unreadable sources, and copy errors, give an empty string.
	 */
	public String CopySourcePic(String from_path,String pic_name){
	   	 File fromfile=new File(from_path);
	     String to_path="";
	     String to_name;
	     long date=System.currentTimeMillis();
	     SimpleDateFormat sformat=new SimpleDateFormat("yyyy-MM-dd");
	     String datetime=sformat.format(new Date(date));
	     to_path=source_to+datetime+"/";
	     File tofile=new File(to_path+pic_name);	       
	     to_name=pic_name.substring(0, pic_name.lastIndexOf("."));
	     if(!fromfile.exists()){
	   		 return "";
	   	 }
	   	 else if(!fromfile.isFile()){
	   		 return "";
	   	 }
	   	 else if(!fromfile.canRead()){
	   		 return "";
	   	 }
	   	 else{
	      if(!tofile.getParentFile().exists()){
	     	 tofile.getParentFile().mkdirs();
	      }
	      int count=0;
	      //avoid overwriting an existing file
	      while(tofile.exists()){
	     	 to_name=to_name+"("+count+")";
	     	 tofile=new File(to_path+to_name+".jpg");
	     	 count++;
	      }
	      try {
				FileInputStream fosfrom=new FileInputStream(fromfile);
				FileOutputStream fosto=new FileOutputStream(tofile);
				byte bt[]=new byte[1024];
				int c;
				while((c=fosfrom.read(bt))>0){
					fosto.write(bt, 0, c);
				}
				fosfrom.close();
				fosto.close();
		} catch (Exception e) {
			Log.e("readfile",e.getMessage());
			return "";
		}
	      to_path=tofile.getAbsolutePath();      
	      return to_path;
	   	 }	     
	 }
	/**
	 * Writes JPEG at quality 80 under MySharePhoto/userNum and returns the absolute path, or null
	 * on an I/O error.
	 */
	public String CollectPhoto(Bitmap mBitmap,String filename,String userNum){
		String root_path=Environment.getExternalStorageDirectory()+"/MySharePhoto/"+userNum+"/";
		String toPath=root_path+filename;
		Log.e("download", "save:"+toPath);
		File tofile=new File(toPath);
	      if(!tofile.getParentFile().exists()){
	     	 tofile.getParentFile().mkdirs();
	      }
	      //avoid overwriting an existing file
	      while(tofile.exists()){
	     	 filename="copy"+filename;
	     	 tofile=new File(root_path+filename);
	      }
	    try {
		    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tofile));
		    mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		    bos.flush();
		    bos.close();
		    toPath=tofile.getAbsolutePath();
	    } catch (IOException e) {
			e.printStackTrace();
			toPath=null;
	    }
	    return toPath;
	}


}
