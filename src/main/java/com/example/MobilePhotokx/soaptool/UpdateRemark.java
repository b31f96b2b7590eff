/*
 * Calls the UpdateFriend service on a background thread with a machine ID, a target number and a
 * remark. It then posts a GetResponse under AppConstants.SOAP_RESPONSE to the handler. The
 * constructor only stores values. run makes the network call, reads the first reply property and
 * decides success from it.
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

public class UpdateRemark extends Thread {
	private static final String METHOD_NAME = "UpdateFriend";
	/**
	 * Static, so constructing any instance resets it for every instance.
	 */
	private static String URL;
	private String machineID;
	private String bsq_num = "";
	private String bsq_remark = "";
	private Handler handler;

	public UpdateRemark(String m_id, String userNum, String remark,
			Handler handler) {
		URL = WebOperationAddress.rootUrl+WebOperationAddress.friendService;
		machineID = m_id;
		bsq_num = userNum;
		bsq_remark = remark;
		this.handler = handler;
	}
	public void run() {
		try {
			SoapObject result = connectWebServiceGet();
			Object soapChilds = result.getProperty(0);
			String returnStr =soapChilds.toString();
			Logger.e("returnRemark", returnStr + "");
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			GetResponse response = new GetResponse();
			// Unlike SendNickName and SetPassword, both "True" and "true" count as success here;
			// "TRUE" or "1" still fail.
			if (returnStr.equals("True")||returnStr.equals("true")) {
				response.success = true;
			} else {
				response.success = false;
			}
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			handler.sendMessage(msg);
		} catch (Exception e) {
			// Errors reach the handler as a failure.
			e.getStackTrace();
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putSerializable(AppConstants.SOAP_RESPONSE, new GetResponse());
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}
	/**
	 * The target number travels as ToUserNumber and the remark as Remark, alongside MachineID.
	 */
	private SoapObject connectWebServiceGet() throws IOException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("MachineID", machineID);
		params.put("ToUserNumber", bsq_num);
		params.put("Remark", bsq_remark);
		return SendRequest.connectWebService(params, URL, METHOD_NAME);
	}
}
