/*
 * Background thread that downloads the banner configuration XML, hands the stream to
 * ParseBannerXmlUtils, and posts one Message to the Handler given at construction. The Message's
 * Bundle carries subtitle, showBanner, bannerImage and bannerText. Handler delivery lets the
 * receiving thread read the Bundle safely. A URL or I/O failure is only printed and no message is
 * sent, so a receiver waiting for a reply gets none.
 */
package com.example.MobilePhotokx.update;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class GetBannerMessage extends Thread{

	private HashMap<String,String> bannerInfo = new HashMap<String,String>();
	private Handler handler;

	public GetBannerMessage(Handler handler){
		this.handler = handler;	
	}
	@Override
	public void run() { 

		
		try {
			String xml_url = "http://www.app-server.example/XM/notice/mobile_adv_config.xml";
			URL url = new URL(xml_url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			InputStream xmlInStream = conn.getInputStream();
			if (xmlInStream == null) {
				Log.e("version", "文件数据流错误");
			}
			bannerInfo = ParseBannerXmlUtils.parseXml(xmlInStream);

			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			// A null parse result still produces a message, with the banner hidden and empty
			// strings.
			if(bannerInfo == null){
				b.putString("subtitle", "");
				b.putBoolean("showBanner", false);	
				b.putString("bannerImage", "");
				b.putString("bannerText", "");
			}else{
				b.putString("subtitle", bannerInfo.get("subtitle"));
				// showBanner is set true only for the exact text "true"; any other value hides the
				// banner.
				if(bannerInfo.get("showBanner").equals("true")){
					b.putBoolean("showBanner", true);
				}else{
					b.putBoolean("showBanner", false);					
				}
				b.putString("bannerImage", bannerInfo.get("bannerImage"));
				b.putString("bannerText", bannerInfo.get("bannerText"));
			}
			
			msg.setData(b);
			handler.sendMessage(msg);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
