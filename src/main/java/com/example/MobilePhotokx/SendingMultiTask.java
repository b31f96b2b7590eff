/*
 * Sends a batch of selected pictures in the background. For each entry's path it reads EXIF data
 * and encodes the image to a string using the orientation. It passes that string to
 * MultiUploadImage when there are receivers and to MultiFlowPhoto when posting to the flow is on.
 * setInterrupter ends the loop after the current picture, and completion notifies the listener and
 * dismisses the dialog.
 */
package com.example.MobilePhotokx;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.example.MobilePhotokx.soaptool.MultiFlowPhoto;
import com.example.MobilePhotokx.soaptool.MultiUploadImage;
import com.example.MobilePhotokx.webtool.GetEXIF;
import com.example.MobilePhotokx.webtool.PicNetUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class SendingMultiTask extends AsyncTask<Integer, Integer, String> {

	private ArrayList<Object> select_list;
	private Dialog dialog;
	private Context mcontext;
	private TextView textView;
	private ArrayList<HashMap<String, Object>> receiver;
	private GetEXIF getEXIF;
	private PicNetUtil picNetUtil;
	private String androidId;
	private String userNumber;
	private boolean is_flow;
	private String message;
	/**
	 * Volatile because setInterrupter is called from another thread while doInBackground polls it.
	 */
	private volatile boolean interrupter = false;
	private ProgressListener listener;
	public SendingMultiTask(Context context,Dialog dialog,String androidId,String userNum,TextView textView,boolean is_flow,
	ArrayList<HashMap<String, Object>> receiver,ArrayList<Object> select_list,String message,ProgressListener listener)
	
	{
		this.dialog = dialog;
		mcontext = context;
		this.androidId = androidId;
		this.userNumber = userNum;
		this.textView = textView;
		this.is_flow = is_flow;
		this.receiver = receiver;
		this.select_list = select_list;
		getEXIF = new GetEXIF(context);
		picNetUtil = new PicNetUtil();
		this.message = message;
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute()
	{
		Log.e("start", "start sending");
	}

	@Override
	protected String doInBackground(Integer... integers) {
		
		
		int len = select_list.size();
		// Each entry is a map whose "path" key holds the image file; the orientation EXIF value
		// steers the encoding.
		for(int i=0;i<len;i++){
		    	
	            String picPath = (String)((HashMap<String, Object>)select_list .get(i)).get("path");
                Log.e("send_path",picPath);
                HashMap<String, Object> pic_info = getEXIF.getEXIF(picPath,0L);
                String imgStr = picNetUtil.bitmapToString(picPath, pic_info.get("orientation").toString());
                
	            // With an empty receiver list only the flow upload, if enabled, is started.
	            if(receiver.size() > 0)
	            {
	                MultiUploadImage multiUploadImage = new MultiUploadImage(androidId,pic_info,receiver,message,imgStr);
                    multiUploadImage.start();
	            }
                if(is_flow)
                {
                	MultiFlowPhoto multiFlowPhoto = new MultiFlowPhoto(userNumber, message, imgStr);
                	multiFlowPhoto.start();  
                }
                
                Runtime.getRuntime().gc();
                
                // Checked after a picture's uploads have been started, so at most the current
                // picture finishes before stopping.
                if(interrupter)
                	break;
		} 
		return null;
		
	}

	public void setInterrupter(){
		interrupter = true;
	}
	@Override
	protected void onPostExecute(String result) {
		Log.e("finish", "finish openloading");
		listener.finishSending();
		dialog.dismiss();
	}

}
