/*
 * Sends a machine ID and a new nickname to the SetNickname service on a background thread and
 * tells the handler whether the service accepted it. run reads the first property of the SOAP
 * reply and treats only the exact text "True" as success. Any other text, or any exception, gives
 * a failing GetResponse stored under AppConstants.SOAP_RESPONSE.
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

import java.io.IOException;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class SendNickName extends Thread {
	private String nickName;
	private String machineID;
	// 调用的方法名称
	private static final String METHOD_NAME = "SetNickname";
	/**
	 * Static and reassigned by each constructor, so all instances share the last value set.
	 */
	private static String URL;
	private Handler handler;

	public SendNickName(String machineID, String name, Handler handler) {
		URL = WebOperationAddress.rootUrl+WebOperationAddress.commonService;
		nickName = name;
		this.machineID = machineID;
		this.handler = handler;
	}

	public void run() {
		try {
			SoapObject result = connectWebServiceGet();
			Object soapChilds = result.getProperty(0);
			String returnStr = soapChilds.toString();
			Logger.e("return", returnStr + "");
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			GetResponse response = new GetResponse();
			// The comparison is case-sensitive: a reply of "true" counts as failure here.
			if (returnStr.equals("True")) {
				response.success = true;
			} else {
				response.success = false;
			}
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			handler.sendMessage(msg);

		} catch (Exception e) {
			// Any failure, including a null result or a missing property, reaches the handler as
			// a failure.
			e.getStackTrace();
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putSerializable(AppConstants.SOAP_RESPONSE, new GetResponse());
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	/**
	 * A null reply is not checked here; run's getProperty call then throws and ends in the catch.
	 */
	private SoapObject connectWebServiceGet() throws IOException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("MachineID", machineID);
		params.put("Nickname", nickName);
		return SendRequest.connectWebService(params, URL, METHOD_NAME);
	}
}
