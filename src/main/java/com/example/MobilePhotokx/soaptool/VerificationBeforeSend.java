/*
 * Sends a list of receivers to the GetChecking service and hands the handler the gold value and
 * the numbers the service returns. The constructor builds the ToUserNumber string from each
 * entry's number and refused flag. For each entry flagged "1", it also calls CancelShieldFriend on
 * the local ImportListbase right away, before run. run parses the reply as JSON and posts a bundle
 * with "Money" and "Check"; it does not use AppConstants.SOAP_RESPONSE.
 */
package com.example.MobilePhotokx.soaptool;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class VerificationBeforeSend extends Thread {
	// 调用的方法名称
	private static final String METHOD_NAME = "GetChecking";
	private static String URL;

	private Handler myHandler;
	private Context mContext;
	private ImportListbase importListbase;
	private String MachineID, userNumber, ToUserNumber;
	private ArrayList<String> result_list = new ArrayList<String>();

	public VerificationBeforeSend(Context context,String androidID, String usernumber,
			ArrayList<HashMap<String, Object>> send_list,
			Handler handler) {
		URL = WebOperationAddress.rootUrl+WebOperationAddress.commonService;
		this.mContext=context;
		importListbase = new ImportListbase(mContext);
		MachineID = androidID;
		userNumber = usernumber;
		// send_list must hold at least one entry with "user_number" and "is_refused"; get(0)
		// throws on an empty list.
		String number=send_list.get(0).get("user_number").toString();
		ToUserNumber = number+",";
		String state=send_list.get(0).get("is_refused").toString();
		ToUserNumber+=state;
		// Entries ("100","0") and ("200","1") produce "100,0;200,1", and CancelShieldFriend("200")
		// runs during construction.
		if(state.equals("1")){
			Logger.e("refuse", ToUserNumber);
			importListbase.CancelShieldFriend(number);
		}
		for (int i = 1; i < send_list.size(); i++) {
			ToUserNumber += ";";
			number = send_list.get(i).get("user_number").toString();
			ToUserNumber +=number+",";
			state=send_list.get(i).get("is_refused").toString();
			ToUserNumber +=state;
			if(state.equals("1")){
				Logger.e("refuse", ToUserNumber);
				importListbase.CancelShieldFriend(number);
			}
		}
		Logger.e("userState", ToUserNumber);
		myHandler=handler;
	}

	public void run() {
		try {
			SoapObject result = connectWebServiceGetss();
			Object soapChilds = result.getProperty(0);
			String tmp = soapChilds.toString();
			// strip the SOAP type prefix and trailing brace before parsing
			tmp = tmp.substring(7, tmp.length() - 1);
			String uTemp = "{" + tmp + "}";
			// The reply must contain the keys "G" and "FriednItems", spelled exactly so. getString
			// and getJSONArray throw when either is missing, and the catch only logs the error.
			JSONObject demoJson = new JSONObject(uTemp);
			String gold = demoJson.getString("G");
			JSONArray jsonList = demoJson.getJSONArray("FriednItems");
			int length = jsonList.length();
			Logger.e("result_len", "" + length);
			// Each item's "P" value is added in the order the service lists it.
			for (int j = 0; j < length; j++) {
				JSONObject object = (JSONObject) jsonList.get(j);
				String number = object.getString("P");
				result_list.add(number);
			}
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			// Gold goes as the raw string under "Money"; the numbers go under "Check" as the
			// serializable ArrayList.
			b.putString("Money", gold);
			b.putSerializable("Check", result_list);
			msg.setData(b);
			myHandler.sendMessage(msg);

		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("result_fail", e.getMessage() + "");
		}

	}

	private SoapObject connectWebServiceGetss() throws IOException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("MachineID", MachineID);
		params.put("UserNumber", userNumber);
		params.put("ToUserNumber", ToUserNumber);
		return SendRequest.connectWebService(params, URL, METHOD_NAME);
	}
}
