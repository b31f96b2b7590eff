/*
 * Fetches a download history list from the Communal.asmx SOAP service in the background and, if
 * any entries come back, shows them in a NoticeDisplayActivity on the UI thread. doInBackground
 * fills the downlist field with one map per entry, and onPostExecute reads it once the task
 * finishes; the String result is always null. Any failure, from the network call to the JSON
 * parsing, leaves the list empty, so nothing is shown.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ShowDownloadHistoryView extends
		AsyncTask<Integer, Integer, String> {

	private static final String NAMESPACE = "http://tempuri.org/";
	private static final String METHOD_NAME = "GetMessageInfo";
	private Activity activity;
	private String bsqNumber;
	private String androidId;
	private ArrayList<HashMap<String, String>> downlist = new ArrayList<HashMap<String, String>>();

	public ShowDownloadHistoryView(Activity activity, String bsqNumber,
			String androidId) {
		this.activity = activity;
		this.bsqNumber = bsqNumber;
		this.androidId = androidId;
	}

	protected String doInBackground(Integer... key) {
		try {
			SoapObject soapChilds = connectWebServiceGet();
			// A null from connectWebServiceGet makes this line throw, and the empty catch below
			// then leaves downlist empty.
			Object currentObject = soapChilds.getProperty(0);
			String result = currentObject.toString();
			Log.e("DownHistory", result + "");
			// Wraps the returned property text in braces so it parses as a JSON object, from which
			// the Dlist array is read.
			result = "{" + result + "}";
			JSONObject home = new JSONObject(result);
			JSONArray jsonList = home.getJSONArray("Dlist");
			int length = jsonList.length();
			// Replaced rather than appended to; if an item is missing a key partway through, the
			// items already read stay in the list.
			downlist = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < length; i++) {
				JSONObject itemJson = (JSONObject) jsonList
						.get(i);
				// The short JSON keys T, P, U and C are copied into maps under type, number, name
				// and count, the form NoticeDisplayActivity receives.
				String type = itemJson.getString("T");
				String number = itemJson.getString("P");
				String name = itemJson.getString("U");
				String count = itemJson.getString("C");
				HashMap<String, String> htmp = new HashMap<String, String>();
				htmp.put("type", type);
				htmp.put("name", name);
				htmp.put("number", number);
				htmp.put("count", count);
				downlist.add(htmp);
			}

		} catch (Exception e) {
		}
		return null;
	}

	protected void onPostExecute(String result)

	{
		Log.e("finish", "finish download history");
		// Runs on the UI thread after doInBackground, so the notice can be shown here; an empty
		// list covers both failure and no history.
		if (downlist.size() > 0) {
			NoticeDisplayActivity noticeDisplayActivity = new NoticeDisplayActivity(
					activity, downlist);
			noticeDisplayActivity.show();
		}
	}

	protected void onPreExecute() {
		Log.e("start", "get download history");
	}

	private SoapObject connectWebServiceGet() {
		SoapObject rpc = new SoapObject(NAMESPACE, METHOD_NAME);
		rpc.addProperty("UserNumber", bsqNumber);
		rpc.addProperty("MachineID", androidId);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.bodyOut = rpc;
		envelope.dotNet = true;
		MarshalBase64 mb = new MarshalBase64(); // 序列化Byte[]
		mb.register(envelope);
		envelope.setOutputSoapObject(rpc);
		// Five-second timeout given to the transport.
		HttpTransportSE transport = new HttpTransportSE(WebOperationAddress.rootUrl + "Communal.asmx", 5000);
		transport.debug = true;
		try {
			transport.call(NAMESPACE + METHOD_NAME, envelope);
			// Returns the whole response body, whose first property doInBackground reads; a null
			// response, an exception or OutOfMemoryError all lead to null.
			if (envelope.getResponse() != null) {
				return (SoapObject) envelope.bodyIn;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
		}
		return null;

	}

}
