/*
 * Sends a reply message between two users through the common service's ReplyMessage method and
 * reports whether it succeeded. The constructor stores the machine ID, both numbers, the text and
 * the handler. run() reads the first result property as text and logs it. In every case the
 * finally block posts a GetResponse under AppConstants.SOAP_RESPONSE.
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

public class ReplyMessage extends Thread{

	private Handler myHandler;
	private String machineId="";
	/**
	 * Starts as "False", so if the call throws before assigning it, the response is not marked
	 * successful.
	 */
	private String result="False";
	private String my_number="";
	private String send_number="";
	private String message="";
	private static String URL ;
	private static final String METHOD_NAME = "ReplyMessage";
	public ReplyMessage(String m_id,String my_number,String to_number,String message,Handler handler){
		URL=WebOperationAddress.rootUrl+WebOperationAddress.commonService;
		this.machineId=m_id;
		this.my_number=my_number;
		send_number=to_number;
		this.message=message;
		myHandler=handler;
		
	}
	public void run(){
		try{
			SoapObject obj=connectWebServiceGet();
			Object soapChilds=obj.getProperty(0);
			result=soapChilds.toString();
			Logger.e("reply_mes",result);
		}catch (Exception e) {
			e.getStackTrace();
			Logger.e("demo", e.getMessage()+"");
		}finally{
			// Runs after both success and exception, so the handler always gets exactly one
			// message.
			Message msg=myHandler.obtainMessage();
			Bundle b=new Bundle();
            GetResponse response= new GetResponse();
			// success is set only for "True" or "true"; otherwise it keeps whatever the
			// no-argument GetResponse starts with.
			if(result.equals("True")||result.equals("true"))
				response.success=true;
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			myHandler.sendMessage(msg);
		}
		
	}
	private SoapObject connectWebServiceGet() throws IOException{
		HashMap<String, Object> params=new HashMap<String,Object>();
		params.put("MachineID", machineId);
		params.put("ToUserNumber",my_number);
		params.put("UserNumber", send_number);
		params.put("Message", message);
		// The result is returned to run(), which reads only property 0 from it.
		return SendRequest.connectWebService(params, URL, METHOD_NAME);
	}
}
