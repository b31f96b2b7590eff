/*
 * Asks ConnectivityManager for the WiFi network info and reports whether it is connected. A device
 * without WiFi gets null, and so false.
 */
package com.example.MobilePhotokx.webtool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 判断是否连上了WiFi
 */
public class GetWifiState {

	public boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiInfo != null && wifiInfo.isConnected();
	}
}
