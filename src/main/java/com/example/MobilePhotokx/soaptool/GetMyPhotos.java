/*
 * Downloads the current user's photo list from the upload service on a background thread, stores
 * it locally and hands it to the UI. run() calls connectWebServiceGet(), which sends the user
 * number and machine ID. It then wraps the first result property in braces and reads its "list"
 * array. Each entry is turned into a map of readable keys, added to img_list and inserted into
 * networkPhotobase. A what=1 message with img_list is always posted to the handler at the end.
 */
package com.example.MobilePhotokx.soaptool;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.database.NetworkPhotoBase;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * 获取网络中我的图片
 */
public class GetMyPhotos extends Thread {

	private Handler handler;
	private Context mContext;
	/**
	 * Filled only inside run() and sent whole to the handler, so its contents are exactly the rows
	 * parsed before run() finished or failed.
	 */
	private ArrayList<HashMap<String,String>> img_list = new ArrayList<HashMap<String, String>>();
	private String bsq_number;
	private String MachineID;
	private int count=0;
	private NetworkPhotoBase networkPhotobase;
	
	private static final String METHOD_NAME = "GetMyPhotos";
	/**
	 * Static, so every constructor call overwrites the one value shared by all instances.
	 */
	private static String URL ;


	public GetMyPhotos(Context context, String bsq, String machine, Handler myHandler) {
		mContext = context;
		bsq_number = bsq;
		MachineID = machine;
		handler = myHandler;
		networkPhotobase=new NetworkPhotoBase(mContext);
		URL = WebOperationAddress.rootUrl + WebOperationAddress.uploadService;
	}

	public void run() {
		try {
			SoapObject obj = connectWebServiceGet();
			Object soapChilds = obj.getProperty(0);
				String tmp = soapChilds.toString();
				// The returned text is a bare JSON member, so it needs outer braces before
				// parsing. For example, "list":[...] becomes {"list":[...]}.
				tmp = "{" + tmp + "}";
				Logger.e("getMyPhoto",tmp);
				JSONObject demoJson= new JSONObject(tmp);
				JSONArray jsonList=demoJson.getJSONArray("list");
				count=jsonList.length();
				// Runs only after the "list" array has parsed, so a response without it leaves the
				// table as it was. A failure inside the loop leaves only the rows inserted before
				// it.
				networkPhotobase.ClearTable();
				for(int j=0;j<count;j++){
					  // Every single-letter key is read with getString, so one missing key throws
					  // and ends the loop at that entry.
					  JSONObject jsonObject=(JSONObject) jsonList.get(j);
					  String picName=jsonObject.getString("N");
					  String picUrl=jsonObject.getString("U");
					  HashMap<String, String> htmp=new HashMap<String, String>();
					  htmp.put("pic_name",picName);
					  htmp.put("pic_url", picUrl);
					  htmp.put("iso", jsonObject.getString("I"));
					  htmp.put("Orientation", jsonObject.getString("O"));
					  htmp.put("focal_length", jsonObject.getString("F"));
					  htmp.put("camera", jsonObject.getString("C"));
					  htmp.put("exposure", jsonObject.getString("E"));
					  htmp.put("take_time", jsonObject.getString("T"));
					  htmp.put("aperture", jsonObject.getString("A"));
					  htmp.put("fromNumber", jsonObject.getString("P"));
					  htmp.put("fromUser", jsonObject.getString("UN"));
					  htmp.put("f_R", jsonObject.getString("R"));
					  htmp.put("Message", jsonObject.getString("Mes"));
					  htmp.put("postTime", jsonObject.getString("PT"));
					  img_list.add(htmp);
					  networkPhotobase.InsertItems(htmp);
				    }
		} catch (Exception e) {

			e.getStackTrace();
			Logger.e("demo_getphoto", e.getMessage()+"");
		} finally {
			// Reached on success and failure alike, so the handler always gets what=1 with
			// img_list, which may be empty or partial.
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			msg.what = 1;
			b.putSerializable("img_list", img_list);
			msg.setData(b);
			handler.sendMessage(msg);
		}

	}

	private SoapObject connectWebServiceGet() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("UserNumber", bsq_number);
		params.put("MachineID", MachineID);
		return SendRequest.connectWebService(params, URL, METHOD_NAME);
	}
}
