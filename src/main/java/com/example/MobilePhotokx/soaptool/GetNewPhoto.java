/*
 * Asks the common service whether new pictures exist for a machine ID and, if so, posts a system
 * notification. run() calls connectWebServiceGet() and reads the first result property as text.
 * Only the exact strings "True" or "true" lead to a notification, whose tap opens
 * GetMyPhotoActivity. Any exception is logged and nothing is shown; no result is passed back to
 * the caller.
 */
package com.example.MobilePhotokx.soaptool;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.example.MobilePhotokx.GetMyPhotoActivity;
import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class GetNewPhoto extends Thread{

	private Context mContext;
	private String machineId="";
	/**
	 * Starts as "False", so it only means "new photos" once the service has answered with a true
	 * string.
	 */
	private String result="False";
	private static String URL ;
	private static final String METHOD_NAME = "GetNewPicture";
	public GetNewPhoto(String m_id,Context context){
		machineId=m_id;
		mContext=context;
		URL=WebOperationAddress.rootUrl+WebOperationAddress.commonService;
	}
	public void run(){
		try{
			SoapObject obj=connectWebServiceGet();
			Object soapChilds=obj.getProperty(0);
			result=soapChilds.toString();
			Log.e("getNew",result);
			// The comparison is case-sensitive apart from these two spellings, so "TRUE" or "
			// true" produce no notification.
			if(result.equals("True")||result.equals("true")){
				Log.e("getNew","updateMessage");
				NotificationManager mNotificationManager=(NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);   
				    int icon = R.drawable.app_kx; 
				    CharSequence tickerText = "您有新的照片"; 
				    long when = System.currentTimeMillis();   
				    Notification notification = new Notification(icon, tickerText, when);   				
				    // FLAG_AUTO_CANCEL removes the notification when it is tapped. The two
				    // defaults add sound and vibration.
				    notification.flags = Notification.FLAG_AUTO_CANCEL;   				    
				    notification.defaults |= Notification.DEFAULT_SOUND;   			    
				    notification.defaults |= Notification.DEFAULT_VIBRATE;   				   
				    CharSequence contentTitle = "您有新的照片"; 				    
				    CharSequence contentText = "点击查看"; 				   
				    Intent notificationIntent = new Intent(mContext, GetMyPhotoActivity.class); 
				    ArrayList<HashMap<String,String>> notice_list=new ArrayList<HashMap<String, String>>();
				    // An empty list is attached, so the opened activity receives the "notice_list"
				    // extra with no entries.
				    notificationIntent.putExtra("notice_list",notice_list);   
				    PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);   				 				  				  
				    notification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);    
				    // The fixed id 1000 means a later notify with the same id replaces this
				    // notification instead of stacking a second one.
				    mNotificationManager.notify(1000, notification);   				    				 
			}
		}catch (Exception e) {
			e.getStackTrace();
			Log.e("demo", e.getMessage()+"");
		}
		
	}
	/**
	 * Sends only the MachineID parameter to the GetNewPicture method.
	 */
	private SoapObject connectWebServiceGet() throws IOException{
		HashMap<String, Object> params=new HashMap<String,Object>();
		params.put("MachineID", machineId);
		return SendRequest.connectWebService(params, URL, METHOD_NAME);
	}
}
