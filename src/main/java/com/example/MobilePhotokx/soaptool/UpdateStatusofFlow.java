/*
 * Sets a user's open state, sent as PhoneState, at the OpeningStatus service on a background
 * thread. The constructor turns the boolean into "1" or "0". connectWebService wraps that flag and
 * the user number in one JSON string parameter. run posts a GetResponse whose success is true only
 * when the reply's first property is "1".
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

import org.ksoap2.serialization.SoapObject;

public class UpdateStatusofFlow extends Thread {
	private static String URL;
	private static final String METHOD_NAME = "OpeningStatus"; // 调用的方法名
	private String phoneState = "1";// open
	private String useNumber = "";
	private Handler myHandler;

	/**
	 * isopen true gives "1" and false gives "0", so the field's default "1" is always overwritten.
	 */
	public UpdateStatusofFlow(boolean isopen, String myNum, Handler handler) {
		URL = WebOperationAddress.rootUrl+WebOperationAddress.driftService;
		if (isopen) {
			phoneState = "1";
		} else {
			// close
			phoneState = "0";
		}
		useNumber = myNum;
		myHandler = handler;
	}

	public void run() {
		try {
			SoapObject result = connectWebService();
			Object soapChilds = result.getProperty(0);
			String tmp = soapChilds.toString();
			Logger.e("result_flow", tmp);
			// Only the exact reply "1" counts as success; any other text, including "True", gives
			// success false.
			if (tmp.equals("1")) {
				Message msg = myHandler.obtainMessage();
				Bundle b = new Bundle();
				GetResponse response = new GetResponse();
				response.success = true;
				b.putSerializable(AppConstants.SOAP_RESPONSE, response);
				msg.setData(b);
				myHandler.sendMessage(msg);
			} else {
				Message msg = myHandler.obtainMessage();
				Bundle b = new Bundle();
				GetResponse response = new GetResponse();
				response.success = false;
				b.putSerializable(AppConstants.SOAP_RESPONSE, response);
				msg.setData(b);
				myHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			GetResponse response = new GetResponse(false, "");
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			myHandler.sendMessage(msg);
		}
	}

	private SoapObject connectWebService() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The JSON is built by concatenation with no escaping, so the user number must not contain
		// quotes. For example, "123" with isopen true gives {"UserNumber":"123","PhoneState":"1"}.
		String json_str = "{\"UserNumber\":\"" + useNumber
				+ "\",\"PhoneState\":\"" + phoneState + "\"}";
		params.put("json", json_str);
		return SendRequest.connectWebService(params, URL, METHOD_NAME);
	}
}
