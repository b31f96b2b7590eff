/*
 * Downloads one banner image over HTTP on its own thread and saves it under BannerImg on external
 * storage, named after the last '/' segment of the URL. If at least one byte was written, the
 * handler receives what=1 with the saved path under "path". If nothing was read, or any step
 * throws, it receives an empty message with what=-1.
 */
package com.example.MobilePhotokx.soaptool;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadBannerImage extends Thread{
    private String imgUrl;
	private Handler handler;
	public DownloadBannerImage(String imgUrl,Handler handler) {
		this.imgUrl = imgUrl;
		this.imgUrl =this. imgUrl.replace("\\", "/");
		this.handler= handler;
	}
	@Override
	public void run() {
		try {
            String root_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BannerImg/";
            URL url = new URL(this.imgUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            String filename = "";
            String[] tmp = this.imgUrl.split("/");
            filename = tmp[tmp.length - 1];
            String to_path = root_path + filename;
            File tofile = new File(to_path);

            // mkdirs creates BannerImg on first use; an existing file with the same name is
            // overwritten by the stream below.
            if (tofile.getParentFile().exists() == false) {
                tofile.getParentFile().mkdirs();
            }
            Log.e("download", "save:" + to_path);
            FileOutputStream fos = new FileOutputStream(tofile);


            byte[] buf = new byte[1024];
            int numread;
            boolean is_written = false;

            while((numread =is. read(buf)) > 0){
            	fos.write(buf,0,numread);		
            	is_written = true;
            }

            fos.close();
            is.close();
            if(is_written == true){
            	Bundle bundle = new Bundle();
        		bundle.putString("path", to_path);
        		Message msg = handler.obtainMessage();
        		msg.setData(bundle);
        		msg.what=1;
        		handler.sendMessage(msg);

            }else{
            	// nothing was read, so the empty file is removed
            	File f = new File(to_path);
            	f.delete();
            	handler.sendEmptyMessage(-1);

            }
		}catch(Exception e){
			handler.sendEmptyMessage(-1);
		}
	
	}
}
