/*
 * Posts a comment on a picture to the web service's SaveMessage method on its own thread and
 * reports the outcome to the caller's Handler. run calls connectWebService, which packs the user
 * number, picture id and text into one JSON string under the property json. run then turns the
 * reply into a GetResponse stored in the message Bundle under AppConstants.SOAP_RESPONSE. Call
 * start(), not run(), to keep the network call off the calling thread.
 */
package com.example.MobilePhotokx.soaptool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:图片评论
 */
public class AddFlowCommend extends Thread {

	private Handler myHandler;
	private static final String NAMESPACE = "http://tempuri.org/";
	/**
	 * Static and rewritten by every constructor, so all instances use the address built most
	 * recently.
	 */
	private static String URL;
	private static final String METHOD_NAME = "SaveMessage";
	private String picId;
	private String userNumber;
	private String message_txt;

	public AddFlowCommend(String userNum, String picId, String mes, Handler handler) {
		this.myHandler = handler;
		this.picId = picId;
		this.userNumber = userNum;
		this.message_txt = mes;
		URL= WebOperationAddress.rootUrl+WebOperationAddress.driftService;
	}

	@Override
	public void run() {
		try {
			String stringResult = "";
			stringResult = connectWebService();

			Message msg = myHandler.obtainMessage();

			Bundle b = new Bundle();
			GetResponse response = new GetResponse();
			// Only the exact reply "1" counts as success; "0", an empty string or any other text
			// gives a failed response.
			if (stringResult.equals("1"))
					response.success = true;
			else
				response.success = false;

			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			myHandler.sendMessage(msg);
		} catch (Exception e) {
			// A failed call (also a null reply) reaches the handler as a failure.
			e.printStackTrace();
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putSerializable(AppConstants.SOAP_RESPONSE, new GetResponse());
			msg.setData(b);
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * 调用WebService
	 *
	 * @return 服务器返回的数据
	 * @throws java.io.IOException
	 */
	private String connectWebService() throws IOException {
		String json_str;
		try {
			// JSONObject quotes the three values itself; if it throws, the fallback below builds
			// the same three fields by string concatenation.
			JSONObject jsonObject=new JSONObject();
			jsonObject.put("UserNumber",userNumber);
			jsonObject.put("ID",picId);
			jsonObject.put("Mesg",message_txt);
			json_str=jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			json_str="{\"UserNumber\":\"" + userNumber
					+ "\",\"ID\":\"" + picId
					+ "\",\"Mesg\":\"" + message_txt + "\"}";
		}

		HashMap<String, Object> map_Properties = new HashMap<String, Object>();
		map_Properties.put("json", json_str);
		// The JSON text travels as the single SOAP property json, and the reply comes back as
		// plain text.
		return SendRequest.connectWebServiceReturnString(map_Properties, URL, METHOD_NAME);
	}
}
