/*
 * Checks in the background whether a newer build of the app is published and reports the answer to
 * a Handler. run() reads the installed versionCode, downloads an XML file from the server, and
 * parses it into updateInfo with ParseUpdateXmlUtils. It then posts one Bundle message saying
 * whether to update, plus the current and server version names, the description and the download
 * URL. Every path through run() sends a message, so the caller can always wait for exactly one
 * reply. Only the two-argument constructor sets the Handler that run() needs.
 */
package com.example.MobilePhotokx.update;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class UpdateVersion extends Thread{

	/**
	 * Keys read from the parsed XML: versionCode, versionName, important, description and Url.
	 */
	private HashMap<String, String> updateInfo = new HashMap<String, String>();
	private Activity activity;
	private Handler handler;
	
	/**
	 * Leaves handler null, so only getVersionCode and getVersionName work on an object built this
	 * way.
	 */
	public UpdateVersion(Activity activity){
		this.activity=activity;
	}
	
	public UpdateVersion(Activity activity,Handler handler){
		this.activity=activity;
		this.handler=handler;
	}
	@Override
	public void run() {
		int versionCode = getVersionCode();
		
		Log.e("version", "local"+versionCode);
		
		String xml_url=WebOperationAddress.rootUrl+"XM/MPKversion.xml";
		
		try {
			URL url = new URL(xml_url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			InputStream xmlInStream = conn.getInputStream();
			
			if (xmlInStream == null) {
				Log.e("version", "文件数据流错误");
			}

			updateInfo = ParseUpdateXmlUtils.parseXml(xmlInStream);

			Log.e("version", "server"+updateInfo.get("versionCode"));
			
			// A missing or non-numeric versionCode throws here and is handled by the generic catch
			// below.
			int serverVersion=Integer.parseInt(updateInfo.get("versionCode"));
			
			// An update is offered only when the server marks it important and its code is higher.
			// For example, local 3 and server 5 with important "true" gives Update true. Server 5
			// with important "false", or server 3, gives false.
			if(updateInfo.get("important").equals("true")&&serverVersion>versionCode){
				
				Message msg=handler.obtainMessage();
				Bundle b=new Bundle();
				b.putBoolean("Update", true);
				b.putString("nowVersion", getVersionName());
				b.putString("VersionName", updateInfo.get("versionName"));
				b.putString("description", updateInfo.get("description"));
				b.putString("downUrl", updateInfo.get("Url"));
				Log.e("update", updateInfo.get("description"));
				msg.setData(b);
				handler.sendMessage(msg);
				
			}else {
				Message msg=handler.obtainMessage();
				Bundle b=new Bundle();
				b.putBoolean("Update", false);
				b.putString("nowVersion", getVersionName());
				b.putString("VersionName", updateInfo.get("versionName"));
				b.putString("description", updateInfo.get("description"));
				b.putString("downUrl", updateInfo.get("Url"));
				Log.e("update", updateInfo.get("description"));
				msg.setData(b);
				handler.sendMessage(msg);
			}			
		} 
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch(Exception e){
			// No reply, or XML that does not parse or lacks an element: the caller gets a message
			// without "Update" and goes on as with no update.
			e.printStackTrace();
			handler.sendMessage(handler.obtainMessage());
		}
	}
	
	/**
	 * Returns 0 when the package is not found, so any server versionCode above 0 then counts as
	 * newer.
	 */
	public int getVersionCode() {
		int versionCode = 0;
		try {
			versionCode = activity.getPackageManager().getPackageInfo("com.example.MobilePhotokx", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	/**
	 * Falls back to an empty string when the package lookup fails.
	 */
	public String getVersionName() {
		String versionName="";
		try {
			versionName = activity.getPackageManager().getPackageInfo("com.example.MobilePhotokx", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
}
