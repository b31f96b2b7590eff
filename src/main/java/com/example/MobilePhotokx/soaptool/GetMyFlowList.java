/*
 * Loads one page of the current user's own drift photos, with their comments, into local photo and
 * comment tables on a worker thread. connectWebServiceGet sends the user number, page size and
 * page index as one JSON parameter. run splits the reply into the photo array and a total count,
 * then stores each photo under its position in the page. It replaces the stored comments of each
 * photo that carries a MessageList, and finally posts what=2 with get_success, the number of
 * photos on the page and the reply's count.
 */
package com.example.MobilePhotokx.soaptool;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.database.FlowMessagebase;
import com.example.MobilePhotokx.database.FlowPhotobase;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class GetMyFlowList extends Thread{
	
	private static String URL;	
	private static final String METHOD_NAME = "GetMyPictureList";//真实方法名	
	private String userNumber="";
	private int pageSize=10;
	private int pageIndex=0;
	private Handler myHandler;	
	private FlowPhotobase flowPhotobase;
	private FlowMessagebase flowMessagebase;
	
	public GetMyFlowList(Context context,String userNum,int pageNumber,int pageIndex,Handler myhandler){
		
		this.userNumber=userNum;
		this.pageIndex=pageIndex;
		// A page size of zero or less keeps the default of 10; pageIndex is passed to the service
		// unchanged.
		if(pageNumber>0){
		    this.pageSize=pageNumber;
		}
		this.myHandler=myhandler;
		this.flowPhotobase=new FlowPhotobase(context);
		this.flowMessagebase=new FlowMessagebase(context);
		URL=WebOperationAddress.rootUrl+WebOperationAddress.driftService;		
	
	}
	public void run(){
		
		try{

			SoapObject obj=connectWebServiceGet();//获取用户相关照片数组
			Object response = obj.getProperty(0);			
			String result=response.toString();
			// 返回格式为 [照片列表],[{"count":总数}]
			String picListStr=result.substring(0, result.indexOf("],[")+1);
			String countStr=result.substring(result.indexOf("],[")+3, result.length()-1);
			JSONObject countJson=new JSONObject(countStr);
			int total_len=countJson.getInt("count");
			String tmp="{\"list\":"+picListStr+"}";
			Logger.e("getMyFlowPhoto", tmp);
			
			JSONObject demoJson = new JSONObject(tmp);
			JSONArray jsonList=demoJson.getJSONArray("list");
			String pic_url;
			int j=0;
			int count=jsonList.length();
			for(j=0;j<count;j++){
				JSONObject jsonObject = (JSONObject) jsonList.get(j);
				pic_url= jsonObject.getString("PicUrl");
				String date=jsonObject.getString("SendDate");
				
				String take_time=date.substring(date.indexOf("(")+1).split("[-+)]")[0];//获取发照时间
				String pic_id=jsonObject.getString("ID");
				String z_num=jsonObject.getString("Praise");
				String praised="0";
				if(jsonObject.has("PraiseState")){
				   praised=jsonObject.getString("PraiseState");
				}
				String followed="0";
				if(jsonObject.has("Attention")){
					followed=jsonObject.getString("Attention");
				}
				String message=jsonObject.getString("Messages");
				String sender =jsonObject.getString("UserName");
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
				
	// j+1 passes the photo's 1-based position within this page to the table.
	flowPhotobase.InsertFlowItem(htmp,j+1);
	
												
				// The comment table is cleared for this photo only once MessageList is found, so a
				// photo without one keeps the comments stored earlier. An error inside this block
				// skips the rest of this photo's comments but not the photo.
				try{
					JSONArray messObj=jsonObject.getJSONArray("MessageList");
			flowMessagebase.ClearTable(pic_id);
					int mess_len=messObj.length();
					
					for(int i=0;i<mess_len;i++){
					JSONObject messItem=(JSONObject)messObj.get(i);	
					String content=messItem.getString("Contents");
					String p_id=messItem.getString("DriftPictureID");
					String user_num=messItem.getString("UserNumber");
					String c_time=messItem.getString("MesgTime");
					// "/Date(1400000100000+0800)/" gives the epoch milliseconds 1400000100000.
					String commend_date=c_time.substring(c_time.indexOf("(")+1).split("[-+)]")[0];
					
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
					
					// Each comment is filed under the DriftPictureID from its own item, not under
					// the pic_id of the enclosing photo.
					flowMessagebase.InsertItem(mtmp, p_id);
					
					}
				}catch(Exception e){
					
				}
				
			}
			// index carries the number of photos on this page, not a running total; total_length
			// carries the count value read from the reply.
			Message msg = myHandler.obtainMessage();
			msg.what=2;
			Bundle b = new Bundle();
			b.putBoolean("get_success",true);
			b.putInt("index",count);
			b.putInt("total_length", total_len);
			msg.setData(b);
			myHandler.sendMessage(msg);
		
		
		
	    }catch (Exception e) { 		   
	    	// Any exception lands here, including a reply without the "],[" marker or a missing
	    	// required key, and reports failure with both numbers set to 0. Photos stored before
	    	// the error stay in the table.
	    	Message msg = myHandler.obtainMessage();
			msg.what=2;
			Bundle b = new Bundle();
			b.putBoolean("get_success",false);
			b.putInt("index",0);
			b.putInt("total_length", 0);
			msg.setData(b);
			myHandler.sendMessage(msg);

	      } 
							
	}

private SoapObject connectWebServiceGet() {		
	
	// The JSONObject path sends pageSize and pageIndex as JSON numbers, for example pageSize 10
	// rather than "10". The hand-built fallback below quotes them as strings.
	JSONObject temp=new JSONObject();
	String para;
	try {
		temp.put("UserNumber", userNumber);
		temp.put("pageSize", pageSize);
		temp.put("pageIndex", pageIndex);
	} catch (JSONException e) {
		e.printStackTrace();
		temp=null;
	}
	if(temp==null){
		para="{\"UserNumber\":\""+userNumber+"\",\"pageSize\":\""+pageSize+"\",\"pageIndex\":\""+pageIndex+"\"}";
	}else{
		para=temp.toString();
	}
	

	HashMap<String,Object> params=new HashMap<String,Object>();
	params.put("json",para);
		
	return SendRequest.connectWebService(params, URL, METHOD_NAME); 

}
}
