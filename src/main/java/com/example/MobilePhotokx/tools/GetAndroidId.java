/*
 * Reads the ANDROID_ID string from Settings.Secure through the Context given when the object was
 * built.
 */
package com.example.MobilePhotokx.tools;

import android.content.Context;
import android.provider.Settings;

/**
 * 获取本机的 ANDROID_ID
 */
public class GetAndroidId {

	private Context mContext;

	public GetAndroidId(Context context) {
		mContext = context;
	}

	public String getDeviceId() {
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
