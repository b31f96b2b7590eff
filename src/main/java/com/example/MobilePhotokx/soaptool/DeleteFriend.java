/*
 * Asks the friend service's DeleteFriend method, on its own thread, to remove pxq_num for a
 * machine ID. run reports the outcome as a GetResponse under AppConstants.SOAP_RESPONSE. The first
 * property of the SOAP reply is read as text, and only a true reply marks success.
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

import java.io.IOException;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * Description:删除快递员
 */
public class DeleteFriend extends Thread{
	private Handler handler;
	private static String URL;
	// 调用方法(要同WebService中的方法同名)
	private static final String METHOD_NAME = "DeleteFriend";
	private String machineID;
	private String pxq_num="";

	public DeleteFriend(String machineId, String pxqNum,Handler handler){
		this.machineID=machineId;
		this.pxq_num=pxqNum;
		this.handler=handler;
		URL= WebOperationAddress.rootUrl+WebOperationAddress.friendService;
	}
	@Override
	public void run() {
		try {
			String stringResult = "";
			SoapObject soapResult = connectWebServiceGet();
			stringResult = soapResult.getProperty(0).toString();
			Logger.e("deleteFri", "" + stringResult);
		
			Message msg = handler.obtainMessage();
			Bundle bundle = new Bundle();
			GetResponse response = new GetResponse();
			// Only "true" or "True" set success; any other reply leaves the GetResponse as
			// constructed.
			if (stringResult.equals("true") || stringResult.equals("True"))
				response.success = true;

			bundle.putSerializable(AppConstants.SOAP_RESPONSE, response);

			msg.setData(bundle);
			handler.sendMessage(msg);
		} catch (Exception e) {
			// No message is sent after an exception, so in that case the Handler gets no reply at
			// all.
			e.getStackTrace();
		}
	}
	/**
	 * 调用WebService
	 *
	 * @return
	 * @throws IOException
	 */
	private SoapObject connectWebServiceGet() throws IOException {
		HashMap<String, Object> map_Properties = new HashMap<String, Object>();
		// The two properties are sent as they are, with no JSON wrapping, unlike the driftService
		// calls.
		map_Properties.put("MachineID", machineID);
		map_Properties.put("pxqNameID", pxq_num);
		
		return SendRequest.connectWebService(
				map_Properties, URL,
				METHOD_NAME);
	}
}
