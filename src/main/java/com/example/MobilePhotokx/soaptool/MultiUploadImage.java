/*
 * Forwards one picture, with its camera details and a message, to several receivers via the upload
 * service's FileUploadImage method. The constructor reads the picture name and joins the
 * receivers' user numbers into one string. run() sends all fields in a single call and ignores the
 * reply. An IOException is only printed.
 */
package com.example.MobilePhotokx.soaptool;

import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 转发图片
 */
public class MultiUploadImage extends Thread {

	private String TAG = "picture_upload";
	private String picName = "";
	private HashMap<String, Object> pic_info;
	private String machine_id = "";
	private String receiver_list = "";

	private String message_txt = "";

	private static final String METHOD_NAME = "FileUploadImage";

	private static String URL;

	private String imgStr;

	public MultiUploadImage(String ma_id, HashMap<String, Object> picInfo,
			ArrayList<HashMap<String, Object>> receiver, String mes,
			String imgStr) {

		URL = WebOperationAddress.rootUrl + WebOperationAddress.uploadService;

		this.imgStr = imgStr;
		pic_info = picInfo;
		// pic_info must contain "pic_name", otherwise toString() on the missing value throws in
		// the constructor.
		picName = pic_info.get("pic_name").toString();
		machine_id = ma_id;
		this.message_txt = mes;

		// receiver must have at least one entry. Numbers are joined with ";", so 111, 222 and 333
		// become "111;222;333".
		receiver_list = receiver.get(0).get("user_number").toString();
		for (int i = 1; i < receiver.size(); i++) {
			receiver_list = receiver_list + ";";
			receiver_list = receiver_list
					+ receiver.get(i).get("user_number").toString();
		}
	}

	public void run() {
		try {

			connectWebService(imgStr);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void connectWebService(String imgStr) throws IOException {

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("MachineID", machine_id);
		params.put("ToUserNumber", receiver_list);
		params.put("Picname", picName);
		params.put("PicByte", imgStr);
		// Metadata is passed as raw objects from pic_info. Take_time is taken from the
		// "create_time" key, and any absent key sends null.
		params.put("Take_time", pic_info.get("create_time"));
		params.put("F_len", pic_info.get("focal_length"));
		params.put("Exposure", pic_info.get("exposure"));

		// Always 0, whatever orientation pic_info holds.
		params.put("Orientation", 0);
		params.put("Aperture", pic_info.get("aperture"));
		params.put("Camera", pic_info.get("camera"));
		params.put("Iso", pic_info.get("iso"));
		params.put("Message", message_txt);
		SendRequest.connectWebService(params, URL, METHOD_NAME);
	}
}
