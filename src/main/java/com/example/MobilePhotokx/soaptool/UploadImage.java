/*
 * Uploads one encoded photo with its metadata to the FileUploadImage service on a background
 * thread, addressed to one or more receivers. The constructor takes the name and path from the
 * picture map and joins the receivers' numbers into one string. run encodes the file using the
 * map's orientation, calls connectWebService_check when encoding succeeds, and posts a GetResponse
 * under AppConstants.SOAP_RESPONSE. Success means only that the service returned a non-null SOAP
 * object.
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
import com.example.MobilePhotokx.webtool.PicNetUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class UploadImage extends Thread {
	private static String URL;
	private static final String METHOD_NAME = "FileUploadImage"; // 调用的方法名
	private String TAG = "picture_upload";
	private String picName = "";
	private String picPath = "";
	private String machine_id = "";
	private String receiver_list = "";
	private String message_txt = "";
	/**
	 * The same map is read again in run and connectWebService_check, so its orientation and
	 * metadata keys must still be present when the thread runs.
	 */
	private HashMap<String, Object> pic_info;
	private PicNetUtil picNetUtil;
	private Handler myHandler;

	/**
	 * receiver must hold at least one entry, because get(0) throws on an empty list. Each entry
	 * needs "user_number", and picInfo needs "pic_name", "pic_path" and "orientation".
	 */
	public UploadImage(HashMap<String, Object> picInfo, String ma_id,
			ArrayList<HashMap<String, Object>> receiver, String mes,
			Handler handler) {
		URL = WebOperationAddress.rootUrl+WebOperationAddress.uploadService;
		myHandler = handler;
		pic_info = picInfo;
		picName = (String) pic_info.get("pic_name");
		picPath = (String) pic_info.get("pic_path");
		machine_id = ma_id;
		Logger.e("machine_id", ma_id);
		message_txt = mes;
		picNetUtil = new PicNetUtil();
		// Joins receiver numbers with ";" and no trailing separator; numbers "100", "200" and
		// "300" give "100;200;300".
		receiver_list = receiver.get(0).get("user_number").toString();
		for (int i = 1; i < receiver.size(); i++) {
			receiver_list += ";";
			receiver_list += receiver.get(i).get("user_number").toString();
		}
	}

	public void run() {
		try {
			String picString = picNetUtil.bitmapToString(picPath, pic_info.get(
					"orientation").toString());
			// A null string skips the service call and reports failure with the size text.
			if (picString != null) {
				// 成功
				boolean isSuccess=connectWebService_check(picString);

				Message msg = myHandler.obtainMessage();
				Bundle b = new Bundle();
				GetResponse response = new GetResponse(isSuccess,"发送失败");
				b.putSerializable(AppConstants.SOAP_RESPONSE, response);
				msg.setData(b);
				myHandler.sendMessage(msg);
			} else {
				// 图片尺寸太大，发送失败
				Message msg = myHandler.obtainMessage();
				Bundle b = new Bundle();
				GetResponse response = new GetResponse(false,"图片尺寸太大");
				b.putSerializable(AppConstants.SOAP_RESPONSE, response);
				msg.setData(b);
				myHandler.sendMessage(msg);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean connectWebService_check(String img) throws IOException {
		boolean success=false;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("MachineID", machine_id);
		params.put("ToUserNumber", receiver_list);
		params.put("Picname", picName);
		params.put("PicByte", img);
		// Metadata values are passed exactly as stored in pic_info; a missing key sends null under
		// that parameter name.
		params.put("Take_time", pic_info.get("create_time"));
		params.put("F_len", pic_info.get("focal_length"));
		params.put("Exposure", pic_info.get("exposure"));
		params.put("Orientation", 0);
		params.put("Aperture", pic_info.get("aperture"));
		params.put("Camera", pic_info.get("camera"));
		params.put("Iso", pic_info.get("iso"));
		params.put("Message", message_txt);
		SoapObject result = SendRequest.connectWebService(params, URL, METHOD_NAME);
		// Any non-null SOAP object counts as success; its content is not inspected.
		if(result!=null){
			success =true;
		}
		return success;
	}
}
