/*
 * Sends a machine ID, user number and password to the SetPassword service on a background thread
 * and tells the handler whether the call succeeded. connectWebServiceGet builds the parameter map.
 * run reads property 0 of the reply and maps the exact text "True" to success and any other text
 * to failure. Any exception, such as a null reply, gives a default GetResponse.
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

public class SetPassword extends Thread {
	private String machineID;
	private String bsq_num = "";
	private String bsq_password = "";
	// 调用的方法名称
	private static final String METHOD_NAME = "SetPassword";
	/**
	 * Shared by all instances; each constructor sets it to the password service address.
	 */
	private static String URL;
	private Handler handler;

	public SetPassword(String m_id, String userNum, String password,
			Handler handler) {
		URL = WebOperationAddress.rootUrl+WebOperationAddress.pwdService;
		machineID = m_id;
		bsq_num = userNum;
		bsq_password = password;
		this.handler = handler;
		// Logs the user number at error level as soon as the object is built, before run starts.
		Logger.e("Add", "friend" + bsq_num);
	}

	public void run() {
		try {
			SoapObject result = connectWebServiceGet();
			Object soapChilds = result.getProperty(0);
			String returnStr = soapChilds.toString();
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			GetResponse response = new GetResponse();
			// Case-sensitive: "true" or "TRUE" yields success false.
			if (returnStr.equals("True")) {
				response.success = true;
			} else {
				response.success = false;
			}
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			handler.sendMessage(msg);

		} catch (Exception e) {
			// A failed call reaches the handler as a failure.
			Logger.e("demo", e.getMessage() + "");
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putSerializable(AppConstants.SOAP_RESPONSE, new GetResponse());
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	/**
	 * The three stored values go to the service under the names MachineID, UserNumber and
	 * Password.
	 */
	private SoapObject connectWebServiceGet() throws IOException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("MachineID", machineID);
		params.put("UserNumber", bsq_num);
		params.put("Password", bsq_password);
		return SendRequest.connectWebService(params, URL, METHOD_NAME);
	}
}
