/*
 * Starts this app's service with the action package name plus ".MyService" whenever a broadcast
 * arrives.
 */
package com.example.MobilePhotokx.soaptool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Description:开机启动服务
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent myIntent = new Intent();  
	        String packageName = context.getPackageName();  
	        myIntent.setAction(packageName + ".MyService");  
	        // Setting the package makes the intent explicit to this app, which startService
	        // requires on newer Android versions.
	        myIntent.setPackage(packageName);
	        if(null != context)  
	        {  
	            context.startService(myIntent);  
	        }  
	}

}
