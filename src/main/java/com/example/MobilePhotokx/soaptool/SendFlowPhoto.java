/*
 * Encodes the image at picPath, using the given orientation, into a string and sends it with the
 * user number and message text to the SavePhoto service on a background thread. run posts the
 * outcome to the handler as a GetResponse stored under AppConstants.SOAP_RESPONSE. If encoding
 * gives no string, run skips the service call. connectWebService_check builds the JSON and request
 * parameters and returns the reply text, which run passes on as result.
 */
package com.example.MobilePhotokx.soaptool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.webtool.PicNetUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SendFlowPhoto extends Thread {
	/**
	 * URL is static, so every constructor call resets it for all instances; only
	 * connectWebService_check reads it.
	 */
	private static String URL;//飘流图片
	private static final String METHOD_NAME = "SavePhoto"; // 调用的方法名
	private String picPath = "";
	private String userNumber = "";
	private String message_txt = "";
	private String orientation = "0";
	private ArrayList<HashMap<String, Object>> receiver = new ArrayList<HashMap<String, Object>>();
	private PicNetUtil picNetUtil;
	private Handler myHandler;

	public SendFlowPhoto(String userNum, String picPath,String mes,String orientation, Handler handler) {
		URL = WebOperationAddress.rootUrl+WebOperationAddress.driftService;
		myHandler = handler;
		this.picPath = picPath;
		userNumber = userNum;
		message_txt = mes;
		this.orientation = orientation;
		picNetUtil = new PicNetUtil();
	}

	public void run() {
		try {
			// A null string skips the network call and goes to the else branch, which posts the
			// size text as result.
			String picString = picNetUtil.bitmapToString(picPath, orientation);
			if (picString != null) {
				// 成功
				String reply = connectWebService_check(picString);
				// No reply at all (a network error) is reported as a failure below.
				if (reply == null)
					throw new IOException("no reply");
				Message msg = myHandler.obtainMessage();
				Bundle b = new Bundle();
				GetResponse response = new GetResponse();
				response.success = true;
				// The reply string goes to the caller unchanged; deciding what it means is left to
				// whoever handles the message.
				response.result = reply;
				b.putSerializable(AppConstants.SOAP_RESPONSE, response);
				msg.setData(b);
				myHandler.sendMessage(msg);
			} else {
				// 图片尺寸太大，发送失败
				Message msg = myHandler.obtainMessage();
				Bundle b = new Bundle();
				GetResponse response = new GetResponse();
				response.success = true;
				response.result = "图片尺寸太大";
				b.putSerializable(AppConstants.SOAP_RESPONSE, response);
				msg.setData(b);
				myHandler.sendMessage(msg);
			}
		} catch (IOException e) {
			// The handler gets a failure: success false and an empty result.
			e.printStackTrace();
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putSerializable(AppConstants.SOAP_RESPONSE, new GetResponse());
			msg.setData(b);
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * JSONObject escapes quotes in the user number or message; e.g. "100" and "hi" give
	 * {"UserNumber":"100","Messages":"hi"}. The catch builds the same shape by concatenation, with
	 * no escaping.
	 */
	private String connectWebService_check(String img) throws IOException {
		String inputValue = null;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("UserNumber", userNumber);
			jsonObject.put("Messages", message_txt);
			inputValue = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			inputValue = "{\"UserNumber\":\"" + userNumber + "\",\"Messages"
					+ "\":\"" + message_txt + "\"}";
		}
		// The request carries exactly two parameters: the JSON text and the encoded image string.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("json", inputValue);
		params.put("PicByte", img);
		return SendRequest.connectWebServiceReturnString(params, URL, METHOD_NAME);
	}
	
}
