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
 * whenever a reply arrives, so the caller must interpret result; a failed call gives success
 * false.
 */
public class VerifyPassword extends Thread {
	private String machineID;
	private String bsq_num = "";
	private String bsq_password = "";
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
			// A failed call reaches the handler as a failure with a text the callers can show.
			Logger.e("demo", e.getMessage() + "");
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putSerializable(AppConstants.SOAP_RESPONSE, new GetResponse(false, "服务器工作异常"));
			msg.setData(b);
			handler.sendMessage(msg);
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
