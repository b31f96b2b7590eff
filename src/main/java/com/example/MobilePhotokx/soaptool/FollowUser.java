/*
 * Calls the SaveAttention SOAP operation on the drift service from its own thread, sending one
 * JSON string with the user's number and the number to follow. run() turns the reply's first
 * property into a GetResponse: "-1" or "0" give success false, and any other text gives true. An
 * exception, for example a reply without properties, also posts a message with success false.
 */
package com.example.MobilePhotokx.soaptool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.util.HashMap;

import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class FollowUser extends Thread {

    private static final String METHOD_NAME = "SaveAttention";
    private static String URL ;
	private String userNumber = "";
	private String to_userNumber = "";
	private Handler myHandler;
	public FollowUser(String userNum, String to_UserNum, Handler myHandler) {
		this.userNumber = userNum;
		this.to_userNumber = to_UserNum;
		this.myHandler = myHandler;
		URL = WebOperationAddress.rootUrl+WebOperationAddress.driftService;
		
	}

	@Override
	public void run() {
		try {
			 SoapObject result = connectWebServiceGet();
			Object soapChilds =  result.getProperty(0);
			String tmp = soapChilds.toString();
			Logger.e("result_follow", tmp);
			GetResponse response = new GetResponse();
			// "-1" and "0" mean failure
			if(tmp.equals("-1") ||tmp.equals("0")){
				response .success = false;
			}else{
				response .success = true;
			}
			Message msg =  myHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			myHandler.sendMessage(msg);
		} catch (Exception e) {
			Message msg =  myHandler.obtainMessage();
			Bundle b = new Bundle();
			GetResponse response = new GetResponse(false,"");
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			myHandler.sendMessage(msg);
		}
	}
	 private SoapObject connectWebServiceGet() {
		 
			HashMap<String, Object> params = new HashMap<String, Object>();
			 // JSONObject.quote escapes each value and wraps it in quotes, so the numbers travel
			 // as JSON strings: "12" and "34" give {"UserNumber":"12","ToUserNumber":"34"}.
			 // String.valueOf turns a null number into the text "null".
			 String json_str = "{\"UserNumber\":"+JSONObject.quote(String.valueOf(this.userNumber))+",\"ToUserNumber\":"+JSONObject.quote(String.valueOf(this.to_userNumber))+"}";
			 params.put("json",json_str);
			 return SendRequest.connectWebService(params, URL, METHOD_NAME);
		 }
}
