/*
 * Asks the friend service, on its own thread, to add the user whose number is given, on behalf of
 * a machine ID. It then reports to the Handler whether the add failed, was already done, or
 * succeeded. run sends MachineID, ToUserNumber and Remark through connectWebServiceGet and maps
 * the first property of the SOAP reply to a status code. A successful reply carries the added
 * number and nickname back in the message Bundle.
 */
package com.example.MobilePhotokx.soaptool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.io.IOException;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * Description:添加快递员操作，服务器返回添加结果或其昵称
 */
public class AddFriend extends Thread {

	private Handler handler;
	// 提供WebService的URL
	private static String URL;
	// 调用方法(要同WebService中的方法同名)
	private static final String METHOD_NAME = "AddFriend";
	private String machineID;
	private String bsq_num = "";
	private String bsq_remark = "";
	/**
	 * userNum and userNickName are outputs of run: they are filled only when the reply reports a
	 * new friend and are otherwise reset to empty.
	 */
	private String userNum = "";
	private String userNickName = "";

	public AddFriend(String machineId, String userNum, String remark, Handler handler) {
		this.machineID = machineId;
		// The userNum argument is the number being added; it is kept in bsq_num and sent as
		// ToUserNumber.
		this.bsq_num = userNum;
		this.bsq_remark = remark;
		this.handler = handler;
		URL= WebOperationAddress.rootUrl+WebOperationAddress.friendService;
		Logger.e("Add", "friend" + bsq_num);
	}

	@Override
	public void run() {
		try {
			int  addStatus;
			String result = "";
			SoapObject soapResult = connectWebServiceGet();
			// A null reply or a missing first property throws here and ends in the catch.
			result = soapResult.getProperty(0).toString();
			Logger.e("returnFri", "" + result);

			// Reply "-2" gives Exist -2 and reply "0" gives Exist 0. Any other text gives Exist 1
			// with that text as the nickname; for example, "abc" gives NickName abc and Number
			// bsq_num.
			if (result.equals("-2")) {
				addStatus = -2;// 该快递员不存在
				userNum = "";
				userNickName = "";

			} else if (result.equals("0")) {
				addStatus = 0;// 该快递员已经添加
				userNum = "";
				userNickName = "";
			} else {
				addStatus = 1;
				// anyType{} is how ksoap2 prints an empty value, so an empty nickname is reported
				// as "".
				if (result.equals("anyType{}"))
					result = "";
				userNickName = result;
				userNum = bsq_num;
			}
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			// The Handler reads the keys Exist, Number and NickName.
			b.putInt("Exist", addStatus);
			b.putString("Number", userNum);
			b.putString("NickName", userNickName);
			msg.setData(b);
			handler.sendMessage(msg);

		} catch (Exception ex) {
			// Any exception reaches the handler as Exist 0, the add failed.
			Logger.e("demo", "" + ex.getMessage());
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			// Number and NickName are not set here, so getString on them returns null.
			b.putInt("Exist", 0);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	/**
	 * 调用WebService
	 *
	 * @return
	 * @throws IOException
	 */
	private SoapObject connectWebServiceGet() throws IOException {
		// 将所需要的属性存入map
		HashMap<String, Object> map_Properties = new HashMap<String, Object>();
		map_Properties.put("MachineID", machineID);
		map_Properties.put("ToUserNumber", bsq_num);
		map_Properties.put("Remark", bsq_remark);

		return SendRequest.connectWebService(map_Properties, URL, METHOD_NAME);
	}

}
