/*
 * Runs on its own thread to fetch a user's download records from a SOAP web service and pass them
 * to the caller's Handler. run calls connectWebServiceGet with the user number and machine ID,
 * wraps the first property of the reply in braces so it parses as a JSON object, and turns each
 * entry of its "Dlist" array into a string map. The maps go back in one Message, with a flag
 * saying whether any entry has type "1". If any step throws, the error is logged and no message is
 * sent.
 */
package com.example.MobilePhotokx.soaptool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class GetDownLoadHistory extends Thread{

	private static String URL;//定义调用WebService地址
	private Handler myHandler;
	private ArrayList<HashMap<String, String>> downlist;//用于返回返回到主线程的数据
	private static final String METHOD_NAME = "GetMessageInfo";//定义调用的WebService方法名//
	private String bsqNumber;
	private String androidId;
	/**
	 * Starts false and turns true only inside the loop, so an empty list or a list with no type
	 * "1" entry reports false.
	 */
	private boolean has_new=false;
public GetDownLoadHistory(Handler handler,String bsqNum,String androidId){
		
		this.myHandler=handler;
		this.bsqNumber=bsqNum;
		this.androidId=androidId;
		this.downlist = new ArrayList<HashMap<String, String>>();
		// URL is static, so each new instance rewrites the shared address, always with the same
		// concatenation.
		URL=WebOperationAddress.rootUrl+WebOperationAddress.commonService;
		Logger.e("get", "history"+bsqNum);
	}
public void run(){
	try{

			SoapObject obj=connectWebServiceGet();//获取下载记录
			Object response = obj.getProperty(0);
			
			String result=response.toString();		
			Logger.e("DownHistory",result+"");	
			// The reply text is an object body without its braces; for example "Dlist":[...]
			// becomes {"Dlist":[...]}, so the array can be read by name.
			result = "{"+result+"}";
			JSONObject demoJson = new JSONObject(result);
			JSONArray jsonList=demoJson.getJSONArray("Dlist");
			int length = jsonList.length();
			int j=0;
			for(j=0;j<length;j++){
				JSONObject entry = (JSONObject) jsonList.get(j);
				String type = entry.getString("T");//获取类型
				String number = entry.getString("P");//获取联系人号码
				String name = entry.getString("U");//获取联系人名字
				String count = entry.getString("C");//获取联系人照片数量
				HashMap<String,String> htmp =new HashMap<String, String>();
				htmp.put("type", type);
				htmp.put("name",name);
				htmp.put("number", number);
				htmp.put("count",count);
				if(type.equals("1")){
					has_new=true;					
				}
				downlist.add(htmp);
			}
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putSerializable("dlist", downlist);
			b.putBoolean("has_new",has_new);
			
			msg.setData(b);
			myHandler.sendMessage(msg);
		}catch(Exception e){
			Logger.e("history", e.getStackTrace().toString());
		}
	}
private SoapObject connectWebServiceGet() throws IOException {
	HashMap<String, Object> params = new HashMap<String, Object>();
	
	params.put("UserNumber", bsqNumber);
	params.put("MachineID", androidId);

	return SendRequest.connectWebService(params,
			URL, METHOD_NAME);
	
}
}
