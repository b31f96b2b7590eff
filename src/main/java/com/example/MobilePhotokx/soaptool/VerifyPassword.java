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

/**
 * Thread that calls VerifyPassword and passes the raw reply to the handler. success is true
 * whenever a reply arrives, so the caller must interpret result.
 */
public class VerifyPassword extends Thread {
	/**
	 * Static fields are shared by all instances; the last constructor's values are sent.
	 */
	private static String machineID;
	private static String bsq_num = "";
	private static String bsq_password = "";
	// 调用的方法名称
	private static final String METHOD_NAME = "VerifyPassword";
	private static String URL;
	private Handler handler;

	public VerifyPassword(String m_id, String userNum, String password,
			Handler handler) {
		URL = WebOperationAddress.rootUrl+WebOperationAddress.pwdService;
		machineID = m_id;
		bsq_num = userNum;
		bsq_password = password;
		this.handler = handler;
		Logger.e("Add", "friend" + bsq_num);
	}

	public void run() {
		try {
			SoapObject result = connectWebServiceGet();
			Object soapChilds = result.getProperty(0);
			String returnStr = soapChilds.toString();
			Logger.e("verifyPWD", returnStr + " ");
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			GetResponse response = new GetResponse(true, returnStr);
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			handler.sendMessage(msg);

		} catch (Exception e) {
			// Failures are only logged; no message reaches the handler.
			Logger.e("demo", e.getMessage() + "");
		}
	}

	private SoapObject connectWebServiceGet() throws IOException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserNumber", bsq_num);
		params.put("MachineID", machineID);
		params.put("Password", bsq_password);
		// TypesID 2 and CheckType 0 are fixed for every call.
		params.put("TypesID", 2);
		params.put("CheckType", 0);
		return SendRequest.connectWebService(params, URL, METHOD_NAME);
	}
}
