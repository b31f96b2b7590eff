/*
 * Downloads one photo on a background thread into MySharePhoto/<userName>/ on external storage and
 * registers it in the MediaStore images table through the given ContentResolver. The file is named
 * after the current time in milliseconds plus ".jpg". run() calls GetImgFromUrl, which returns the
 * saved path or null. The handler then gets a Bundle whose "success" int is 1 together with
 * "path", or -1 on null or on any exception.
 */
package com.example.MobilePhotokx.soaptool;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.example.MobilePhotokx.tools.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadFlowPhoto extends Thread{

	private String picPath,userName;
	private Handler handler;
    private ContentResolver contentResolver;
    
    /**
     * External images collection that each saved file is inserted into.
     */
    public static final Uri IMAGE_URI=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    
	public DownloadFlowPhoto(String userName, String picPath, ContentResolver cr, Handler handler) {
		this.userName = userName; 
		this.picPath = picPath;
		this.handler = handler;
		contentResolver =cr;
	}
	
	
	@Override
	public void run() {
		try {
			
			Logger.e("download", picPath+"   "+userName);
			String path ="";
			boolean is_downloaded = false;
			
			if(is_downloaded){
				Message msg =  handler.obtainMessage();
                Bundle b= new Bundle();  
                b.putInt("success", 0);
                msg.setData(b);
                handler.sendMessage(msg);
			}else{
				
                // One timestamp is both the file name and datetaken, so 1700000000000 gives
                // "1700000000000.jpg" with datetaken 1700000000000.
                long cur_time = System.currentTimeMillis();
                String filename =  cur_time+".jpg";
	            path = GetImgFromUrl(picPath, filename,userName);
	            
	            if(path !=null){

					ContentValues values = new ContentValues();  
		            values.put("title", filename);
		            values.put("_display_name", filename);
		            values.put("datetaken",cur_time );
		            values.put("mime_type", "image/jpeg");
		            // _data carries the absolute file path, which MediaStore uses to locate the
		            // saved file.
		            values.put("_data", path); 
		            contentResolver.insert(IMAGE_URI, values);
					
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();  
		            b.putInt("success", 1);
		            b.putString("path", path);
		            msg.setData(b);
		            handler.sendMessage(msg);
					
	            }else{
	            	Message msg =  handler.obtainMessage();
	                Bundle b= new Bundle();  
	                b.putInt("success", -1);
	                msg.setData(b);
		            handler.sendMessage(msg);
	            }
			}
			
		}catch(Exception e) {
			e.printStackTrace();
			Message msg =  handler.obtainMessage();
            Bundle b= new Bundle();  
            b.putInt("success", -1);
            msg.setData(b);
            handler.sendMessage(msg);
		}
	}
	  private String GetImgFromUrl(String url,String filename,String userName){
	        try
	        {
	            // The user name becomes a folder name, so each user's downloads land in their own
	            // directory.
	            String root_path = Environment.getExternalStorageDirectory()+"/MySharePhoto/"+userName+"/";
	            Logger.e("url", "url"+url );
	            URL imgUrl = new URL(url);
	            HttpURLConnection conn = (HttpURLConnection) imgUrl.openConnection();
	               conn.connect();
	            InputStream is = conn.getInputStream();
	            String to_path = root_path + filename;
	            File tofile = new File(to_path);
	            if(tofile.getParentFile().exists() == false){
	                tofile.getParentFile().mkdirs();
	            }
	            // prefix "copy" until the name is free
	            while(tofile.exists()){
	                // If 1700.jpg and copy1700.jpg both exist, two passes give copycopy1700.jpg.
	                filename = "copy" + filename;
	                to_path = root_path + filename;
	                tofile = new File(to_path);
	            }
	            Logger.e("download", "save:" + to_path);
	            FileOutputStream fos = new FileOutputStream(tofile);


	            byte[] buf = new byte[1024];
	            int numread;
	            boolean is_written = false;

	            // read returns -1 at end of stream. The loop also stops on a zero-length read, and
	            // is_written records whether any bytes were saved.
	            while((numread =is. read(buf)) > 0){
	                fos.write(buf,0,numread);       
	                is_written = true;
	            }

	            fos.close();
	            is.close();
	            if(is_written == true){
	                return to_path;
	            }else{
	                // An empty download leaves no zero-byte file behind; the caller sees null and
	                // reports -1.
	                File f = new File(to_path);
	                f.delete();
	                return null;
	            }
	        }
	        catch (MalformedURLException e)
	        {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        // Reached after a MalformedURLException or IOException, which yields null just like an
	        // empty download.
	        return null;    
	    }
}
