/*
 * Requests a number and nickname for a machine from the common service's GetTheNumber SOAP
 * operation on its own thread, sending TypesID 2. A reply equal to the literal failure text clears
 * both values. Otherwise the reply is parsed as JSON, with P giving the number and N the nickname.
 * Both are then posted to the handler under Number and NickName; on any exception nothing is
 * posted.
 */
package com.example.MobilePhotokx.soaptool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class GetBsqNumber extends Thread {

	private static final String METHOD_NAME = "GetTheNumber";
	private static String URL ;
	/**
	 * machineID, bsq_number and bsq_nickname are static, so all instances share them. A later
	 * constructor call replaces the machine id that an earlier, not yet run thread will send, and
	 * getNumber returns whatever the last completed run stored.
	 */
	private static String machineID;
    private static String bsq_number = "";
    private static String bsq_nickname = "";
    private Handler handler;
    
    public GetBsqNumber(String machineId,Handler handler) {
    	machineID = machineId;
    	this.handler=  handler;
		URL = WebOperationAddress.rootUrl+WebOperationAddress.commonService;
		Logger.e("bsq_me", machineId+"  "+bsq_number);
	}
	@Override
	public void run() {
		try {
			SoapObject result = connectWebService();
			Object soapChilds =  result.getProperty(0);
			String soapResp = soapChilds.toString();
			Log.e("return",""+soapResp);
			if (soapResp.equals("生成失败")) {
				bsq_number = "";
	            bsq_nickname = "";
			}else{
				Log.e("bsq_num", soapResp);
				 JSONObject demoJson = new JSONObject(soapResp);
				 bsq_number = demoJson.getString("P");
				 bsq_nickname = demoJson.getString("N");
	             if(bsq_nickname.equals("")){
	                bsq_nickname ="";
	            }
	             Log.e("bsq_nickname", bsq_nickname);
			}

			  Message msg =  handler.obtainMessage();
	            Bundle b= new Bundle();  
	            b.putString("NickName", bsq_nickname);
	            b.putString("Number", bsq_number);
	            msg.setData(b);
                handler.sendMessage(msg);
		  } catch (Exception e) {
			  e.getStackTrace();
		}
	}
	public String getNumber(){
		Log.e("number1", bsq_number);
		return bsq_number;
	}
	 private SoapObject connectWebService() throws IOException {
		 
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("MachineID", machineID);
        params.put("TypesID", 2);
        return SendRequest.connectWebService(params, URL, METHOD_NAME);
    }
	
}
