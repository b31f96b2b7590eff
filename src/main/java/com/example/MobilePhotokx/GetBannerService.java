/*
 * Started service that fetches the current announcement and rebroadcasts it. Each start command
 * reads the device id from Setting_Pref and starts a new GetAnnouncement thread with a fresh
 * handler. When that handler gets a message, it copies the subtitle, banner image, banner link and
 * publish date into an ACTION.boardcast_subtitle broadcast. Binding is not supported, since onBind
 * returns null.
 */
package com.example.MobilePhotokx;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.example.MobilePhotokx.contants.Global;
import com.example.MobilePhotokx.soaptool.GetAnnouncement;

public class GetBannerService extends Service {
	private SharedPreferences sharedPreferences;
	private String SETTING_PREF = "Setting_Pref";
	private String androidIdKey = "my_androidId";
	private String set_Announce_date = "annonce_date";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Created inside onStartCommand on the main thread, so broadcasts are sent from the main
		// thread.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				String pDate = b.getString("publishDate");
				String subtitle = b.getString("subtitle");
				String showBanner = b.getString("showImgBanner");			

				Intent intent=new Intent(ACTION.boardcast_subtitle);
				intent.putExtra("subtitle", subtitle);
				
				// Debug builds always show the image banner, whatever the server sent.
				if(Global.isDebug)
				{
					intent.putExtra("showImgBanner", true);
				}
				else
				{	
					// Only the string "0" hides the banner; "1", any other value, or a missing
					// value (null) shows it.
					if ("0".equals(showBanner)) {
						intent.putExtra("showImgBanner", false);
					} else {
						intent.putExtra("showImgBanner", true);				
					}
				}
				// The extras use different names from the message keys: bannerImageUrl becomes
				// bannerImage.
				intent.putExtra("bannerImage", b.getString("bannerImageUrl"));
				intent.putExtra("bannerUrl", b.getString("bannerUrl"));
				intent.putExtra("publishDate", pDate);			

				sendBroadcast(intent);
			}
		};
		
		sharedPreferences = getSharedPreferences(SETTING_PREF,
				MODE_PRIVATE);
		// An empty id is sent when the preference has never been written.
		String mID =sharedPreferences.getString(androidIdKey, "");
		GetAnnouncement getAnnouncement = new GetAnnouncement(handler,mID);
		getAnnouncement.start();
		
		return super.onStartCommand(intent, flags, startId);
	}
}
