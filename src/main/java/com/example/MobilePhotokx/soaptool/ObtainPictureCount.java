/*
 * Asks the upload service how many new pictures each followed user has and rewrites the local
 * import list with the answer. run() fetches the first result property and clears the labels in
 * importListbase. It then wraps the text in braces and reads its "list" array. One row per friend
 * is inserted, holding machine ID, count, number, name and date. An empty message is always posted
 * to the handler at the end, so the caller must read the outcome from importListbase.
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
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * 从服务器中获取一段时间中，需要取多少关注人的图
 */
public class ObtainPictureCount extends Thread {

	private Handler myHandler;
	private String UserNumber = "";
	private ImportListbase importListbase;
	private String result = "";

	private static final String METHOD_NAME = "ObtainPictureCount";

	private static String URL;

	public ObtainPictureCount(Context context, String user_number,
			Handler handler) {
		URL = WebOperationAddress.rootUrl + WebOperationAddress.uploadService;
		this.UserNumber = user_number;
		myHandler = handler;
		importListbase = new ImportListbase(context);
	}

	public void run() {
		try {
			SoapObject obj = connectWebServiceGet();
			Object soapChilds = obj.getProperty(0);

			result = soapChilds.toString();

			// Runs before any parsing, so a malformed reply still comes after this call and
			// inserts nothing.
			importListbase.ClearLabel();

			Logger.e("get", "picture Count" + importListbase.getCount());

			Logger.e("getpicCount", result);
			// The service returns a bare "list":[...] member, so braces are needed for it to parse
			// as a JSON object.
			result = "{" + result + "}";

			JSONObject json = new JSONObject(result);
			JSONArray jsonList = json.getJSONArray("list");
			int count = jsonList.length();
			for (int j = 0; j < count; j++) {
				JSONObject demoJson = (JSONObject) jsonList.get(j);
				HashMap<String, String> tmp = new HashMap<String, String>();
				// Each entry needs all five keys M, C, P, U and T. A missing one throws and stops
				// the loop, keeping only the earlier rows.
				tmp.put("fri_machineId", demoJson.getString("M"));
				tmp.put("fri_count", demoJson.getString("C"));
				tmp.put("fri_num", demoJson.getString("P"));
				tmp.put("fri_name", demoJson.getString("U"));
				tmp.put("fri_date", demoJson.getString("T"));
				Logger.e(demoJson.getString("U"), demoJson.getString("C"));
				importListbase.InsertIMGCount(tmp);
			}

		} catch (Exception e) {

			e.getStackTrace();
			Logger.e("demo", "obtain new count");
		} finally {
			// Sent on success and failure alike, with an empty bundle and the default what of 0.
			// The message therefore carries no result of its own.
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			msg.setData(b);
			myHandler.sendMessage(msg);
		}

	}

	private SoapObject connectWebServiceGet() throws IOException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserNumber", UserNumber);
		return SendRequest.connectWebService(params, URL, METHOD_NAME);
	}
}
