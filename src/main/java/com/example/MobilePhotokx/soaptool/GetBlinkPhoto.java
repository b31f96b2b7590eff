/*
 * Refreshes the local BlinkPhotobase table from the pic service's GetUserNumberList JSON endpoint
 * on its own thread. connectWebServiceGet posts {"model":{"UserNumber":...}} and returns the body
 * on HTTP 200, or "" otherwise. run() unescapes the body and reads the GetUserNumberListResult
 * array. It clears the table and inserts one row per item with the sender number, name, picture
 * URL and take time. It then posts a GetResponse to the handler: true on completion, false on any
 * exception.
 */
package com.example.MobilePhotokx.soaptool;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.database.BlinkPhotobase;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class GetBlinkPhoto extends Thread {

	private static final String METHOD_NAME = "GetUserNumberList";
	private static String URL ;
	private Handler handler;
    private String userNumber;
    private BlinkPhotobase blinkPhotobase;
	
    public GetBlinkPhoto(Context context,String userNumber,Handler handler) {
		this.handler = handler;
		this.userNumber = userNumber;
		URL =WebOperationAddress.rootUrlWCF+WebOperationAddress.picService+".svc/GetUserNumberList";
		Logger.e("url", URL);
		blinkPhotobase = new BlinkPhotobase(context);
	}
	@Override
	public void run() {
		try {
		    String result = connectWebServiceGet();
			// unwrap the JSON array that the service returns as an escaped string
			result = result.replace("\"[", "[");
			result = result.replace("]\"", "]");
			result = result.replace("\\", "");
			Logger.e("returnBlink", result+"");
			
			JSONObject blink_obj = new JSONObject(result);
			 JSONArray blist = blink_obj.getJSONArray("GetUserNumberListResult");
			
			int len = blist.length();
			Logger.e("returnBlink","length: "+ len);
			// The table is cleared only after the array has parsed, so an empty or malformed reply
			// keeps the old rows. An item missing a key throws partway through the loop, which
			// leaves only the earlier items inserted and posts false.
			blinkPhotobase.ClearTable();
			for(int i=0;i<len;i++){

                JSONObject item = (JSONObject)blist.get(i);
				
                String UserNumber = item.getString("UserNumber");
                String UserName = item.getString("Nickname");


                String ImgUrl = item.getString("ImgUrl");

                String date = item.getString("AddDate");
                String take_time = date;
                // "/Date(123-0800)/" and "/Date(123+0800)/" keep "123". With "-" but no "(", the
                // text before "-" is kept.
                if(date.contains("(")||date.contains("-")){
                	take_time = date.substring(date.indexOf("(")+1).split("[-+)]")[0];
                } 
                
            	HashMap<String,String> hashMap = new HashMap<String, String>();

				hashMap.put("sender_number", UserNumber);
				hashMap.put("sender_name", UserName);
				hashMap.put("pic_url", ImgUrl);
				hashMap.put("take_time", take_time);
				blinkPhotobase.InsertBlinkItem(hashMap);
            }
   
			Message msg =  handler.obtainMessage();
			Bundle b = new Bundle();
			GetResponse response = new GetResponse(true,"");
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			handler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			Message msg =  handler.obtainMessage();
			Bundle b = new Bundle();
			GetResponse response = new GetResponse(false,"");
			b.putSerializable(AppConstants.SOAP_RESPONSE, response);
			msg.setData(b);
			handler.sendMessage(msg);
		}
		
	}

	private String connectWebServiceGet( ) throws IOException {
		String strResp = "";
		HttpPost request = new HttpPost(URL);
		request.setHeader("Accept", "application/json");
        request.setHeader("Content-type", "application/json");
        
        try {
        	
        	JSONStringer requestBody = new JSONStringer()
    		.object().key("model").object()
    			.key("UserNumber").value(userNumber)
    			.endObject()
    		.endObject();
        	// The body is sent as UTF-8; with UserNumber "5" it reads
        	// {"model":{"UserNumber":"5"}}.
        	StringEntity entity = new StringEntity(requestBody.toString(), "UTF-8");
        	
			request.setEntity(entity);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(request);
            // Any status other than 200 leaves strResp empty, which then fails the JSON parse in
            // run() and posts false.
            if (response.getStatusLine().getStatusCode() == 200) {
                // Get hold of the response entity
                HttpEntity respentity = response.getEntity();
                strResp = EntityUtils.toString(respentity,"UTF-8");
            }
            Logger.e("strResp",strResp);
			Logger.e("WebInvoke","Saving : " + response.getStatusLine().getStatusCode());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strResp;
	}
	
}
