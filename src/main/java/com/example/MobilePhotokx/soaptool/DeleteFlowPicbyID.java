/*
 * Asks the web service's DeletePhoto method, on its own thread, to delete the picture with pic_id
 * on behalf of sender_number. run then informs the Handler. A normal reply arrives as a
 * GetResponse under AppConstants.SOAP_RESPONSE, while an exception arrives in a different shape.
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
 * Description:根据图片ID删除图片
 */
public class DeleteFlowPicbyID extends Thread {

	private Handler myHandler;
	private static String URL;
	// 调用方法(要同WebService中的方法同名)
	private static final String METHOD_NAME = "DeletePhoto";
	private String pic_id = "";
	private String sender_number = "";

	public DeleteFlowPicbyID(String pic_id, String sender_number,
			Handler myHandler) {
		this.pic_id = pic_id;
		this.sender_number = sender_number;
		this.myHandler = myHandler;
		URL= WebOperationAddress.rootUrl+WebOperationAddress.driftService;
	}

	@Override
	public void run() {
		try {
			String result = "";
			SoapObject soapResult = connectWebService();
			result = soapResult.getProperty(0).toString();
			Logger.e("result_delete", result);
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			GetResponse response = new GetResponse();
			// For "-1" or "0", the empty statement leaves the new GetResponse as it was
			// constructed; any other reply sets success.
			if (result.equals("-1") || result.equals("0"))
				;
			else
				response.success = true;

			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			myHandler.sendMessage(msg);
		} catch (Exception e) {
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			// The failure message carries delete_success "0" and no SOAP_RESPONSE entry, so the
			// Handler must cope with both shapes.
			b.putString("delete_success", "0");
			msg.setData(b);
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * 调用WebService
	 *
	 * @return
	 */
	private SoapObject connectWebService() {
		// For example, pic_id 7 and sender 123 give {"ID":"7","UserNumber":"123"}.
		String json_str = "{\"ID\":\""+ pic_id + "\",\"UserNumber\":\"" + sender_number + "\"}";
		HashMap<String, Object> map_Properties = new HashMap<String, Object>();
		map_Properties.put("json", json_str);
		return SendRequest.connectWebService(map_Properties, URL,METHOD_NAME);
	}

}
