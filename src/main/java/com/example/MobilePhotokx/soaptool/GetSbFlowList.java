/*
 * Fetches one page of another user's drifting pictures, with their comments, and caches them in
 * two local tables. connectWebServiceGet() sends a JSON string of both user numbers plus page size
 * and index. run() splits the reply into a picture array and a count object, then inserts each
 * picture into flowSbPhotobase. It replaces that picture's stored comments in flowSbMessagebase.
 * The handler then gets one bundle with get_success, the number of pictures on this page and the
 * server's total. Any error in the outer parse sends get_success=false with zeros.
 */
package com.example.MobilePhotokx.soaptool;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.MobilePhotokx.database.FlowSbMessagebase;
import com.example.MobilePhotokx.database.FlowSbPhotobase;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * 获取流动图片列表
 */
public class GetSbFlowList extends Thread {
	private Handler myHandler;
	private String userNumber = "";
	private String userName = "";
	private String myNumber = "";
	/**
	 * Defaults to 5. The constructor overrides it only with a positive pageNumber, so 0 or a
	 * negative value keeps 5.
	 */
	private int pageSize = 5;
	private int pageIndex = 0;

	private static final String METHOD_NAME = "GetMyPictureList";

	private FlowSbPhotobase flowSbPhotobase;
	private FlowSbMessagebase flowSbMessagebase;

	private static String URL;

	public GetSbFlowList(Context context, String userNum, String userName,
			String myNumber, int pageNumber, int pageIndex, Handler handler) {
		this.userNumber = userNum;
		this.userName = userName;

		this.myNumber = myNumber;
		if (pageNumber > 0) {
			pageSize = pageNumber;
		}
		this.pageIndex = pageIndex;
		myHandler = handler;
		flowSbPhotobase = new FlowSbPhotobase(context);
		flowSbMessagebase = new FlowSbMessagebase(context);
		URL = WebOperationAddress.rootUrl + WebOperationAddress.driftService;
	}

	@Override
	public void run() {
		try {
			SoapObject obj = connectWebServiceGet();
			Object soapChilds = obj.getProperty(0);
			String result = soapChilds.toString();

			// 结果形如 [图片列表],[{"count":n}]
			String picListStr = result.substring(0, result.indexOf("],[")
					+ 1);

			// Starting 3 past the "]" skips "],[", and stopping at length-1 drops the final "]".
			// In the example above this leaves {"count":7}.
			String countStr = result.substring(
					result.indexOf("],[") + 3, result.length() - 1);

			JSONObject countJson = new JSONObject(countStr);

			// The server's total across all pages. It is passed on as total_length so the caller
			// can decide whether to request another page.
			int total_len = countJson.getInt("count");

			String tmp = "{\"list\":" + picListStr + "}";

			Logger.e("getMyFlowPhoto", tmp);

			JSONObject demoJson = new JSONObject(tmp);

			JSONArray jsonList = demoJson.getJSONArray("list");

			int count = jsonList.length();

			for (int j = 0; j < count; j++) {
				JSONObject jsonObject = (JSONObject) jsonList.get(j);
				// 流动图片
				String pic_url = jsonObject.getString("PicUrl");
				String date = jsonObject.getString("SendDate");
				// Keeps the text after the first "(" up to a "-", "+" or ")". For "x(123-y" or
				// "x(123+y" this gives "123".
				String take_time = date.substring(date.indexOf("(") + 1)
						.split("[-+)]")[0];
				String pic_id = jsonObject.getString("ID");
				String z_num = jsonObject.getString("Praise");
				// PraiseState and Attention are optional in the reply; when they are absent, the
				// stored value is "0".
				String praised = "0";
				if (jsonObject.has("PraiseState"))
					praised = jsonObject.getString("PraiseState");
				String followed = "0";
				if(jsonObject.has("Attention")){
				  followed=jsonObject.getString("Attention");
				}
				// 评论
				String message = jsonObject.getString("Messages");
				// Every row gets the constructor's userName as sender, while sender_number comes
				// from each item's own UserNumber.
				String sender = userName;
				String sender_number = jsonObject.getString("UserNumber");
				Log.e("sender", sender_number);
				HashMap<String, String> htmp = new HashMap<String, String>();
				htmp.put("pic_id", pic_id);
				htmp.put("pic_url", pic_url);
				htmp.put("take_time", take_time);
				htmp.put("z_num", z_num);
				htmp.put("praised", praised);
				htmp.put("followed",followed);
				htmp.put("message", message);
				htmp.put("sender", sender);
				htmp.put("sender_number", sender_number);
				// The picture row is stored before its comments are read, so a bad MessageList
				// still leaves the picture cached.
				flowSbPhotobase.InsertFlowItem(htmp);
				// 保存图片的所有评论
				try {
						  JSONArray messObj = jsonObject.getJSONArray("MessageList");
						  // Called only once MessageList has parsed, and before any comment for
						  // this pic_id is inserted.
						  flowSbMessagebase.ClearTable(pic_id);
						  int mess_len = messObj.length();
						  for (int i = 0; i < mess_len; i++) {
							  JSONObject messItem = (JSONObject) messObj.get(i);
							  String content=messItem.getString("Contents");
							  String p_id=messItem.getString("DriftPictureID");
							  String user_num=messItem.getString("UserNumber");
							  String c_time =messItem.getString("MesgTime");
							  String commend_date = c_time.substring(
									  c_time.indexOf("(") + 1).split("[-+)]")[0];
							  // create_time falls back to the current time when the extracted
							  // epoch milliseconds do not parse.
							  long com_time = System.currentTimeMillis();
							  try {
								  com_time = Long.parseLong(commend_date);
								  Log.e("commend_time", com_time + "");
							  } catch (Exception exception) {

							  }
							  HashMap<String, Object> mtmp = new HashMap<String, Object>();
							  mtmp.put("message", content);
							  mtmp.put("create_time", com_time + "");
							  mtmp.put("sender", user_num);
							  // Stored under the comment's own DriftPictureID rather than the
							  // outer pic_id.
							  flowSbMessagebase.InsertItem(mtmp, p_id);

						  }
				  } catch (Exception e0) {
					  
				  }
			}
			// index is the number of pictures parsed on this page, not the pageIndex that was
			// requested.
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("get_success", true);
			b.putInt("index", count);
			b.putInt("total_length", total_len);
			msg.setData(b);
			myHandler.sendMessage(msg);
		} catch (Exception e) {
			// Any failure in the outer block reports zeros, even if some pictures were already
			// inserted.
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("get_success", false);
			b.putInt("index", 0);
			b.putInt("total_length", 0);
			msg.setData(b);
			myHandler.sendMessage(msg);
		}
	}

	private SoapObject connectWebServiceGet() {
		String jsonStr = "";
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("UserNumber", myNumber);
			jsonObject.put("ToUserNumber", userNumber);
			jsonObject.put("pageSize", pageSize);
			jsonObject.put("pageIndex", pageIndex);
			jsonStr = jsonObject.toString();
		} catch (JSONException e) {

			e.printStackTrace();
			// Built by hand only if JSONObject.put throws. Values are wrapped in quotes as they
			// stand.
			jsonStr = "{" + "\"UserNumber\":" + "\"" + myNumber + "\"" + ","
					+ "\"ToUserNumber\":" + "\"" + userNumber + "\"" + ","
					+ "\"," + "\"pageSize\":" + "\"" + pageSize + "\"" + ","
					+ "\"pageIndex\":" + "\"" + pageIndex + "\"" + "}";
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("json", jsonStr);
		return SendRequest.connectWebService(params, URL, METHOD_NAME);
	}
	
}
