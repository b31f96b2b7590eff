/*
 * Fetches the announcement for a machine id from the common service's GetAnnouncement SOAP
 * operation on its own thread and hands its fields to the handler as Bundle strings. The reply's
 * first property is parsed as a JSON object. Its content, State, imgUrl, url and time values are
 * copied under subtitle, showImgBanner, bannerImageUrl, bannerUrl and publishDate. On any
 * exception no message is sent.
 */
package com.example.MobilePhotokx.soaptool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class GetAnnouncement extends Thread {
	
	private static final String METHOD_NAME = "GetAnnouncement";
	private static String URL;
    private String machineID;
    private Handler handler;
    
    public GetAnnouncement(Handler handler,String machineId) {
    	machineID = machineId;
    	this.handler = handler;
		URL = WebOperationAddress.rootUrl+WebOperationAddress.commonService;
		
	}
    @Override
	public void run() {
		try {
			
			SoapObject result = connectWebServiceGet();
		 
			Object soapChilds =  result.getProperty(0);
	        String soapResp = soapChilds.toString();
	        Logger.e(GetAnnouncement.class.getSimpleName(),soapResp);
	        JSONObject demoJson = new JSONObject(soapResp);
	        Message msg = handler.obtainMessage();
	        Bundle b = new Bundle();
	        // optString returns "" for a missing key, so absent fields reach the handler as empty
	        // strings instead of failing the whole parse.
	        b.putString("subtitle",demoJson.optString("content"));
	        b.putString("showImgBanner",demoJson.optString("State"));
	        b.putString("bannerImageUrl",demoJson.optString("imgUrl"));
	        b.putString("bannerUrl",demoJson.optString("url"));
	        b.putString("publishDate",demoJson.optString("time"));
	        
	        msg.setData(b);
	        handler.sendMessage(msg);
		  } catch (Exception e) {
			
		}
	}
	
	private SoapObject connectWebServiceGet() throws IOException{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("MachineID", machineID);
		return SendRequest.connectWebService(params,URL,METHOD_NAME);
	}

}
