/*
 * Stores the friend list returned by the friend web service through ImportListbase, carrying each
 * friend's last_get value over from the list that ClearFriend returned. The constructor takes that
 * list before the thread starts. run then fetches the list for this machine ID; for every friend,
 * it takes and removes the matching old entry through GetLastTime, inserts the friend with that
 * time, and sets the friend's type and remark. Nothing is reported back, and an exception stops
 * the loop with the earlier friends already inserted.
 */
package com.example.MobilePhotokx.soaptool;

import android.content.Context;
import android.os.Handler;

import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;
import com.example.MobilePhotokx.tools.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class GetMyFriend extends Thread {

	private static String URL;//定义调用WebService地址
	private String machineID;//用来标识用户设备
	private ArrayList<HashMap<String, String>> firend_list;
	private static final String METHOD_NAME = "GetFriend";//定义调用的WebService方法名//
	private ImportListbase importListbase;
	private Handler handler;
	
	/**
	 * 构造方法，初始化调用webservice的相关数据
	 * @param context
	 * @param machineId
	 */
	public GetMyFriend(Context context,String machineId) {
		
		this.machineID=machineId;
		this.importListbase=new ImportListbase(context);		
		// Runs on the constructing thread before run, so the old entries are captured before any
		// new friend is inserted.
		this.firend_list=importListbase.ClearFriend();
		URL=WebOperationAddress.rootUrl+WebOperationAddress.friendService;
		Logger.e("clear_friend", firend_list.size()+"");
		
	}
	
	public void run(){
		
		  try{
			
				SoapObject obj=connectWebServiceGet();//获取好友列表
				Object response = obj.getProperty(0);
				
				String result=response.toString();		
				Logger.e("returnFriList", result+"");	
				result = "{"+result+"}";
				
				
				JSONObject demoJson = new JSONObject(result);
				JSONArray jsonList=demoJson.getJSONArray("FriendList");
				
				String nickName;
				String number;
				String is_refused;
				String remark;
				String type;
				int j=0;
				String last_get;
				
				// Each friend entry must contain the keys P, N, R, S and T; a missing key throws
				// and ends the loop, keeping the friends inserted so far.
				for(j=0;j<jsonList.length();j++){
					JSONObject jsonObject = (JSONObject) jsonList.get(j);
					number =jsonObject.getString("P");//获取联系人手机号码
					nickName=jsonObject.getString("N");//获取联系人昵称
					remark =jsonObject.getString("R");//获取联系人备注
					is_refused=jsonObject.getString("S");//获取联系人是否拒绝接收照片
					type=jsonObject.getString("T");//获取联系人关系类型
				
					last_get=GetLastTime(number);//获取上次同步的时间
					
					Logger.e("clear_time", last_get);
					importListbase.insertNewFriend(nickName, number,is_refused,last_get );
					importListbase.UpdateType(number, type);
					
					importListbase.SetRemarkName(number, remark);
					
				}

				
			}catch(Exception e){
				e.getStackTrace();
			}
	}
	
	/**
	 * Searches linearly by "number". The matched entry is removed, so each old entry is used at
	 * most once. A number absent from the old list gets an empty string as its last_get.
	 */
	private String GetLastTime(String number){
		String s = "";
		for(int i=0;i<firend_list.size();i++){
			HashMap<String,String> hmap=firend_list.get(i);
			String n=hmap.get("number");
			if(n.equals(number)){
				s=hmap.get("last_get");
				firend_list.remove(i);
				return s;			
			}			
		}
		return s;		
	}
	
	private SoapObject connectWebServiceGet() throws IOException {
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		params.put("MachineID", machineID);

		return SendRequest.connectWebService(params,
				URL, METHOD_NAME);
		
	}


}
