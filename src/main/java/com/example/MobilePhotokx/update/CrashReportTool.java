/*
 * Application subclass whose onCreate does process-wide setup: it installs the crash handler only
 * when Global.isDev is false, gives the shared image loader its default configuration, and touches
 * the thread-pool singleton so the pool exists before first use.
 */
package com.example.MobilePhotokx.update;

import android.app.Application;
import android.content.Context;

import com.example.MobilePhotokx.contants.Global;
import com.example.MobilePhotokx.task.ThreadPoolManage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class CrashReportTool extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		CrashHandler crashHandler = CrashHandler.getInstance();
		if(!Global.isDev){
			crashHandler.init(this);
		}
		
		initImageLoader(this);
				
        ThreadPoolManage.getInstance();
        
	}

	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration configuration = ImageLoaderConfiguration
				.createDefault(context);
		ImageLoader.getInstance().init(configuration);
	}
}
