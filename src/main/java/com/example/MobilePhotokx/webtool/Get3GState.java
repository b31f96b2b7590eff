/*
 * Asks ConnectivityManager for the mobile network info and reports whether it is connected. A
 * device without a mobile network gets null, and so false.
 */
package com.example.MobilePhotokx.webtool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 判断是否连上了手机数据网络（3G）
 */
public class Get3GState {

	public boolean checkNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return mobileInfo != null && mobileInfo.isConnected();
	}
}
