/*
 * Fetches the ranking list of drift photos on a worker thread and mirrors it into two local
 * tables: one for photos and one for their comments. run sends the user number as a JSON parameter
 * and wraps the returned array as {"list":[...]}. It then clears both tables and inserts one photo
 * row per entry, plus one comment row per item of that entry's "MessageList". The caller's Handler
 * learns the outcome from a GetResponse stored under AppConstants.SOAP_RESPONSE.
 */
package com.example.MobilePhotokx.soaptool;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.database.FlowHottestMessagebase;
import com.example.MobilePhotokx.database.FlowHottestPhotobase;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class GetHottestFlowPhoto extends Thread{
	
	private static String URL;	
	private static final String METHOD_NAME = "GetRankingList";	
	private String userNumber="";
	private Handler myHandler;	
	private FlowHottestPhotobase flowHottestPhotobase;
	private FlowHottestMessagebase flowHottestMessagebase;
	
	public GetHottestFlowPhoto(Context context,String userNum,Handler myhandler){
		
		this.userNumber=userNum;
		this.myHandler=myhandler;
		this.flowHottestPhotobase=new FlowHottestPhotobase(context);
		this.flowHottestMessagebase=new FlowHottestMessagebase(context);
		URL=WebOperationAddress.rootUrl+WebOperationAddress.driftService;		
	
	}
	public void run(){
		
		try{

			SoapObject obj=connectWebServiceGet();//获取最热漂流照片数组
			Object response = obj.getProperty(0);			
			String tmp=response.toString();		
			// The reply is a bare JSON array, so it is wrapped as the value of "list" before
			// JSONObject parses it; for example [{...}] becomes {"list":[{...}]}.
			tmp="{\"list\":"+tmp+"}";
			Logger.e("getHottestFlowPhoto", tmp);
			
			JSONObject demoJson = new JSONObject(tmp);
			JSONArray jsonList=demoJson.getJSONArray("list");
			String pic_url;
			int j=0;
			int count=jsonList.length();
			// Both tables are emptied only after the reply has been fetched and parsed, so a
			// failed request keeps the previous ranking. An exception later in the loop leaves
			// only the rows inserted before it, and the handler then gets a false response.
			flowHottestPhotobase.ClearTable();
			flowHottestMessagebase.ClearTable();
			Logger.e("getHottestFlowPhoto", count+"");	
			for(j=0;j<count;j++){
				JSONObject jsonObject = (JSONObject) jsonList.get(j);
				pic_url= jsonObject.getString("PicUrl");
				String date=jsonObject.getString("SendDate");
				
				// Keeps the text after the first "(" up to a "-", "+" or ")", e.g. "123" from
				// "/Date(123+0800)/".
				String take_time=date.substring(date.indexOf("(")+1).split("[-+)]")[0];//获取发照时间
				String pic_id=jsonObject.getString("ID");
				String z_num=jsonObject.getString("Praise");
				String praised="0";
				// PraiseState, Attention and UserName are optional; when absent, the row keeps
				// "0", "0" or the fixed default sender name. Every other key read with getString
				// must be present, or the whole run drops into the failure path.
				if(jsonObject.has("PraiseState")){
				   praised=jsonObject.getString("PraiseState");
				}
				String followed="0";
				if(jsonObject.has("Attention")){
					followed=jsonObject.getString("Attention");
				}
				String message=jsonObject.getString("Messages");
				String sender ="漂流用户";
				if(jsonObject.has("UserName")){
				sender=jsonObject.getString("UserName");
				}
			
				String sender_number=jsonObject.getString("UserNumber");
				
				
				Logger.e("sender", sender_number);
																
				HashMap<String ,String> htmp =new HashMap<String ,String>();
				htmp.put("pic_id",pic_id);
				htmp.put("pic_url",pic_url);
				htmp.put("take_time", take_time);
				htmp.put("z_num",z_num);
				htmp.put("praised", praised);
				htmp.put("followed",followed);
				htmp.put("message", message);
				htmp.put("sender", sender);
				htmp.put("sender_number", sender_number);
				
	flowHottestPhotobase.InsertFlowItem(htmp);
	
	
			Logger.e("insert flow", pic_id+"  "+z_num+" "+sender);
				
												
				// Comment parsing has its own catch. A missing MessageList or a bad comment stops
				// only the remaining comments of this photo; the photo row is already stored, and
				// the loop moves on to the next photo.
				try{
					JSONArray messObj=jsonObject.getJSONArray("MessageList");
					int mess_len=messObj.length();
					
					for(int i=0;i<mess_len;i++){
					JSONObject messItem=(JSONObject)messObj.get(i);	
					String content=messItem.getString("Contents");
					String p_id=messItem.getString("DriftPictureID");
					String user_num=messItem.getString("UserNumber");
					String c_time=messItem.getString("MesgTime");
					String commend_date=c_time.substring(c_time.indexOf("(")+1).split("[-+)]")[0];
				
					// Used as the comment time whenever the extracted text is not epoch
					// milliseconds.
					long com_time = System.currentTimeMillis();
					try {   				
	    				
	    			   com_time = Long.parseLong(commend_date);	    				
	    			   Logger.e("commend_time", com_time+"");	    				
	    			} catch (Exception e) {   				
	    				
	    			}
					
					HashMap<String ,Object> mtmp =new HashMap<String ,Object>();
					mtmp.put("message",content);
					mtmp.put("create_time",com_time+"");
					mtmp.put("sender", user_num);
					
					// Comments are filed under the DriftPictureID given in each comment item, not
					// under the photo's ID read above.
					flowHottestMessagebase.InsertItem(mtmp, p_id);
					
					}
				}catch(Exception e){
					
				}
				
			}
			// Reached only after the loop finishes, so a true response means every photo entry was
			// processed.
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			GetResponse successResponse=new GetResponse(true,"");				
			b.putSerializable(AppConstants.SOAP_RESPONSE, successResponse);
			msg.setData(b);
			msg.what=2;
			myHandler.sendMessage(msg);
		
		
		
	    }catch (Exception e) { 		   
	    	Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			// The failure path posts what=2 as the success path does, with a false response.
			GetResponse response=new GetResponse(false,"");				
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			msg.what=2;
			myHandler.sendMessage(msg);

	      } 
							
	}

private SoapObject connectWebServiceGet() {		
	HashMap<String,Object> params=new HashMap<String,Object>();
	// The service takes one parameter named "json" that holds JSON object text; for user number
	// 138 it is {"UserNumber":"138"}.
	params.put("json","{\"UserNumber\":\""+userNumber+"\"}");
	
	return SendRequest.connectWebService(params, URL, METHOD_NAME); 

}
}
