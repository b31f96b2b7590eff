/*
 * Runs on its own thread to call the DeletePicture SOAP operation on the upload service with a
 * machine id, a pxq number, a state value and the file name taken from a picture URL. The
 * constructor prepares every parameter. run() sends them through SendRequest and, once the reply
 * has a first property, posts a successful GetResponse to the handler. On an exception the error
 * is only logged and the handler gets no message.
 */
package com.example.MobilePhotokx.soaptool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.io.IOException;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class DeletePictureOrDownload extends Thread {

    private static final String METHOD_NAME = "DeletePicture";
    /**
     * Static, so all instances share it; each constructor sets it again to the same upload-service
     * address.
     */
    private static String URL ;

    private String machineID;
    private String pxq_num = "";

    private String picUrl = ""; 
	private Handler handler;
	private int types;
	public DeletePictureOrDownload(String machineId, String pxqNum,String picUrl,int state, Handler handler) {
		this.handler=  handler;
		machineID = machineId;
		pxq_num = pxqNum;
		types = state;
		
		// Keeps only the text after the last '/': for "a/b/c.jpg" start is 4 and picUrl becomes
		// "c.jpg". With no '/', start is 0 and the whole string is kept.
		int start = picUrl.lastIndexOf("/")+1;
		int end = picUrl.length();
		this.picUrl =  picUrl.substring(start,end);
		URL = WebOperationAddress.rootUrl+WebOperationAddress.uploadService;
		Logger.e("download_delete",picUrl);
	}

	@Override
	public void run() {

		try {
		    SoapObject result = connectWebServiceGet();
			// The reply's first property is only logged; the success message sent below does not
			// depend on its value.
			Object soapChilds =  result.getProperty(0);
			String soapResp = soapChilds.toString();
			Log.e("delete after download",soapResp+this.picUrl);
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			GetResponse response = new GetResponse(true,"");
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			handler.sendMessage(msg);
		}catch(Exception e) {
		 e.getStackTrace();
		 Log.e("error",  "delete after download"+ e.getMessage());
		}
	}

	private SoapObject connectWebServiceGet() throws IOException {
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("PicUrl", this.picUrl);
		params.put("MachineID", machineID);
		params.put("pxqNameID", pxq_num);
		params.put("types", types);
		return SendRequest.connectWebService(params,URL,METHOD_NAME);
	}

}
