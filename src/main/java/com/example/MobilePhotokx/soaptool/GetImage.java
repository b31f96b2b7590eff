/*
 * Downloads the list of photos a contact has sent to this user and stores their details in the
 * local network photo table. run calls the upload service with the user number and the target
 * machine ID, then clears that sender's existing rows. It parses the reply's "list" array and
 * inserts one row per photo, adding the sender number and name passed to the constructor. The
 * finally block posts a message to the handler whether or not parsing failed; its GetResponse
 * reports success only when the list held at least one photo.
 */
package com.example.MobilePhotokx.soaptool;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.database.NetworkPhotoBase;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class GetImage extends Thread {

	private static String URL;//定义调用WebService地址
	private static final String NAMESPACE = "http://tempuri.org/";//定义调用WebService命名空间
	private static final String METHOD_NAME = "ObtainPicture";//定义调用的WebService方法名 
	private String bsq_number;//bsq_number用来标识用户
	private String ToMachineID;
	private String senderNum;
	private String senderName;
	private NetworkPhotoBase networkPhotobase;
	private Context mContext;
	private Handler handler;
	private String picName = "";//图片名字
	private String picPath = "";//图片路径
	/**
	 * Set from the list length before any row is inserted, and read in the finally block; it stays
	 * 0 when the request or parsing fails before that point.
	 */
	private int count=0;
	private HashMap<String, Object> pic_info;
	
	
	public GetImage(Context context,String bsq,String Usermachine,String f_number,
			String f_name,Handler myHandler) {
		mContext = context;	
		bsq_number = bsq;
		ToMachineID=Usermachine;
		senderNum=f_number;
		senderName=f_name;
		handler = myHandler;
		networkPhotobase = new NetworkPhotoBase(mContext);
		URL=WebOperationAddress.rootUrl+WebOperationAddress.uploadService;
				
	}
	
	public void run(){
		try{					
			SoapObject obj=connectWebServiceGet();//获取用户相关照片数组
			Object response = obj.getProperty(0);
			
			String tmp=response.toString();			 
			// Rows for this sender are cleared as soon as a reply object arrives, before the JSON
			// is parsed, so a reply that fails to parse leaves the sender with no stored photos.
			networkPhotobase.ClearTable(senderNum);							
			tmp = "{"+tmp+"}";
			Logger.e("download", tmp);			
			JSONObject demoJson = new JSONObject(tmp);
			JSONArray jsonList=demoJson.getJSONArray("list");
			String picName;
			String picUrl;
			int j=0;	
			count=jsonList.length();
			
			for(j=0;j<count;j++){
				JSONObject jsonObject = (JSONObject) jsonList.get(j);
				picName = jsonObject.getString("N");//获取相片名字
				picUrl = jsonObject.getString("U");//获取相片绝对路径
				Logger.e("name", picUrl);
				HashMap<String,String> htmp =new HashMap<String, String>();
				htmp.put("pic_name", picName);
				htmp.put("pic_url",picUrl);
				// The short JSON keys are mapped onto the map keys passed to InsertItems. Each
				// getString throws if its key is missing, which ends the loop with the earlier
				// rows already inserted.
				htmp.put("iso", jsonObject.getString("I"));
				htmp.put("Orientation", jsonObject.getString("O"));
				htmp.put("focal_length",jsonObject.getString("F"));
				htmp.put("camera",jsonObject.getString("C"));
				htmp.put("exposure", jsonObject.getString("E"));
				htmp.put("take_time",jsonObject.getString("T"));
				htmp.put("aperture", jsonObject.getString("A"));
				htmp.put("fromNumber",senderNum);
				htmp.put("fromUser",senderName);
				htmp.put("Message",jsonObject.getString("Mes"));
				htmp.put("postTime",jsonObject.getString("PT"));
				Logger.e("down",jsonObject.getString("PT")+"");
				networkPhotobase.InsertItems(htmp);
		}
			
		}catch(Exception e){		
			e.getStackTrace();
			Logger.e("demo1",e.getMessage()+"");
		}
		finally{

			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			GetResponse response=new GetResponse();	
			// count is the list length, not the number of rows stored: an empty list gives false,
			// while a failure halfway through a non-empty list still gives true.
			if(count>0){
				response.success=true;
			}else{
				response.success=false;
			}
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}
			
	
	private SoapObject connectWebServiceGet() throws IOException {
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		params.put("UserNumber", bsq_number);
		params.put("ToMachineID", ToMachineID);

		return SendRequest.connectWebService(params,
				URL, METHOD_NAME);
		
	}

	
}
