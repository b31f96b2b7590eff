package com.example.MobilePhotokx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.MobilePhotokx.tools.Logger;

/**
 * Logs, builds an explicit intent naming MyService, with new-task and include-stopped-packages
 * flags, and starts the service with it.
 */
public class BootBroadCast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Logger.e("start", "service");
		Intent service = new Intent();
		service.setClass(context, MyService.class);
		service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		service.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		context.startService(service);
	}
}
