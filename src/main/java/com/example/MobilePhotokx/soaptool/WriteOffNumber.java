/*
 * Sends a machine ID, a user number and a target number to the WriteOff service on a background
 * thread and passes the service's raw reply text to the handler. The constructor stores the values
 * and resets the shared URL. connectWebService builds the three-entry parameter map. run reads the
 * first reply property and posts it, leaving the text for the handler to interpret.
 */
package com.example.MobilePhotokx.soaptool;

import android.content.Context;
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
 * Thread that calls WriteOff with the machine ID, user number and target number. The raw reply
 * goes to the handler as result with success true; a failed call gives success false.
 */
public class WriteOffNumber extends Thread {
	private String machineID;
	/**
	 * The initial value is replaced by the first constructor call, which sets the password service
	 * address for every instance.
	 */
	private static String URL = "http://www.service.example/WebPassword.asmx";
	private String bsq_num = "";
	private String to_num = "";
	private static final String METHOD_NAME = "WriteOff";
	private Context mContext;
	private Handler handler;

	public WriteOffNumber(Context context,String m_id, String userNum, String to_num,
			Handler handler) {
		this.mContext=context;
		machineID = m_id;
		bsq_num = userNum;
		this.to_num = to_num;
		this.handler = handler;
		URL = WebOperationAddress.rootUrl+WebOperationAddress.pwdService;
		Logger.e("Add", "friend" + bsq_num);
	}

	public void run() {
		try {
			SoapObject result = connectWebService();
			// A null reply makes getProperty throw, which leads to the catch and a failing
			// response.
			Object soapChilds = result.getProperty(0);
			String returnStr = soapChilds.toString();
			Logger.e("write_off", returnStr + " ");
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			GetResponse response = new GetResponse(true, returnStr);
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			handler.sendMessage(msg);

		} catch (Exception e) {
			// A failed call reaches the handler as a failure with an empty result.
			Logger.e("demo", e.getMessage() + "");
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putSerializable(AppConstants.SOAP_RESPONSE, new GetResponse());
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	/**
	 * The numbers go to the service as UserNumber and ToUserNumber, alongside MachineID.
	 */
	private SoapObject connectWebService() throws IOException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("MachineID", machineID);
		params.put("UserNumber", bsq_num);
		params.put("ToUserNumber", to_num);
		return SendRequest.connectWebService(params, URL, METHOD_NAME);
	}
}
