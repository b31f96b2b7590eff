/*
 * Records a "praise" for a drifting picture through the drift service's SavePraise method and
 * reports the result to a handler. connectWebServiceGet() sends a hand-built JSON string with the
 * picture ID and user number. run() treats only the reply "1" as success. Every path posts a
 * GetResponse under AppConstants.SOAP_RESPONSE, and any exception gives GetResponse(false, "").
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

/**
 * 赞流动图片
 */
public class PraisePhoto extends Thread {
	private static final String METHOD_NAME = "SavePraise";
	/**
	 * This initial value is replaced by the constructor, which writes the static field for all
	 * instances.
	 */
	private static String URL = "http://www.photoservice.example/Drift.asmx";
	private String pic_id = "";
	private String useNumber = "";
	private Handler myHandler;

	public PraisePhoto(String pic_id, String myNum, Handler handler) {

		URL = WebOperationAddress.rootUrl + WebOperationAddress.driftService;
		this.pic_id = pic_id;
		this.useNumber = myNum;
		myHandler = handler;
	}

	public void run() {
		try {
			SoapObject obj = connectWebServiceGet();
			Object soapChild = obj.getProperty(0);
			String tmp = soapChild.toString();
			Logger.e("result_praise", tmp);
			GetResponse response = new GetResponse();
			// Any other reply, such as "0" or "true", counts as a failure.
			if (tmp.equals("1")) {
				response.success = true;
			} else {
				response.success = false;
			}
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			myHandler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();

			GetResponse response = new GetResponse(false, "");
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			myHandler.sendMessage(msg);
		}
	}

	private SoapObject connectWebServiceGet() {
		// With pic_id "42" and useNumber "7" this yields {"DriftPictureID":"42","UserNumber":"7"}.
		// Values are inserted without escaping.
		String json_str = "{" + "\"" + "DriftPictureID" + "\"" + ":" + "\""
				+ pic_id + "\"" + "," + "\"" + "UserNumber" + "\"" + ":"
				+ "\"" + useNumber + "\"" + "}";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("json", json_str);
		return SendRequest.connectWebService(params, URL, METHOD_NAME);
	}

}
