/*
 * Posts a drifting photo with a text message to the drift service's SavePhoto method on a
 * background thread. The constructor stores the user number, message and image string. run() sends
 * them only when the image string is non-null. The service's reply is discarded and no handler is
 * told the outcome.
 */
package com.example.MobilePhotokx.soaptool;

import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiFlowPhoto extends Thread{
	
	private String userNumber="";
	private String message_txt="";
	
	private static final String METHOD_NAME = "SavePhoto";
	/**
	 * Static and reassigned by each constructor, so all instances share the last value set.
	 */
	private static String URL ;
	
	private String imgStr;
	
	public MultiFlowPhoto(String userNum,String mes,String imgStr){
		userNumber=userNum;
		message_txt=mes;
		this.imgStr=imgStr;
	    URL = WebOperationAddress.rootUrl + WebOperationAddress.driftService;
	}
	
	public void run(){
		try {			
			// A null image string means no request is made at all.
			if(imgStr!=null){				
			connectWebService(imgStr);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private void connectWebService(String imgStr) throws IOException{
	
		HashMap<String, Object> params = new HashMap<String, Object>();
		String inputValue="";
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.put("UserNumber", userNumber);
			jsonObject.put("Messages", message_txt);
			inputValue=jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			inputValue = "{" + "\"UserNumber\":" + "\"" + userNumber + "\""
					+ "," + "\"Messages\":" + "\"" + message_txt + "\"" + "}";
		}
		params.put("json", inputValue);
		params.put("PicByte", imgStr);
		// The returned SoapObject is ignored, so neither success nor failure reaches the caller.
		SendRequest.connectWebService(params, URL, METHOD_NAME);
	}
}
