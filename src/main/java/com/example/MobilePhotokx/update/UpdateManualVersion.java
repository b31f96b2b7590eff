/*
 * Background thread that compares the installed app's versionCode with the one in a server XML
 * file and reports the result to a Handler. run fetches the file over HTTP, parses it with
 * ParseUpdateXmlUtils, and posts one Message. Its Bundle holds an Update flag, the current and
 * server version names, the description and the download URL. Only the two-argument constructor
 * sets handler, which run posts to.
 */
package com.example.MobilePhotokx.update;

import android.app.Activity;
import android.content.pm.PackageInfo;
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

public class UpdateManualVersion extends Thread{

	private HashMap<String,String> updateInfo = new HashMap<String,String>();
	private Activity activity;
	private Handler handler;

	public UpdateManualVersion(Activity activity){
		this.activity = activity;
	}

	public UpdateManualVersion(Activity activity, Handler handler){
		this.activity = activity;
		this.handler = handler;
	}
	@Override
	public void run() { 

		// Read before the network call; it is 0 when the package lookup fails, so any positive
		// server code then counts as newer.
		final int versionCode = getVersionCode();

		Log.e("version", "local"+versionCode);
		try {
			String xml_url = WebOperationAddress.rootUrl + "XM/MPKversion.xml";
			URL url = new URL(xml_url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			InputStream xmlInStream = conn.getInputStream();
			if (xmlInStream == null) {
				Log.e("version", "文件数据流错误");
			}
			updateInfo = ParseUpdateXmlUtils.parseXml(xmlInStream);
			Log.e("version", "server"+updateInfo.get("versionCode"));
			// The server versionCode must be integer text; e.g. server 12 against local 11 sets
			// Update to true, while an equal or lower code sets it to false.
			int serverVersion = Integer.parseInt(updateInfo.get("versionCode"));

			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			if (serverVersion > versionCode) {
				b.putBoolean("Update", true);
			}else {
				b.putBoolean("Update", false);
			}
			b.putString("nowVersion", getVersionName());
			b.putString("VersionName", updateInfo.get("versionName"));
			b.putString("description", updateInfo.get("description"));
			b.putString("downUrl", updateInfo.get("Url"));
			Log.e("update", updateInfo.get("description"));
			msg.setData(b);
			handler.sendMessage(msg);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// As with no reply, XML that does not parse or lacks an element sends nothing.
			e.printStackTrace();
		}

	}
	/**
	 * Reads versionCode for this app's own package from the package manager, returning 0 if the
	 * lookup fails.
	 */
	public int getVersionCode(){
		int versionCode = 0;
		try {
			String packageName = activity.getPackageName();
			Log.e("package_name", packageName);
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	} 
	
	/**
	 * Returns the installed versionName, or an empty string if the package lookup fails.
	 */
	public String getVersionName(){
		String versionName = "";
		try {
			String packageName = activity.getPackageName();
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

}
