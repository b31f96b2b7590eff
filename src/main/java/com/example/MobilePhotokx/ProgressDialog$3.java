package com.example.MobilePhotokx;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

class ProgressDialog$3 extends Handler {
	final ProgressDialog progressDialog;

	ProgressDialog$3(ProgressDialog progressdialog) {
		super();
		progressDialog = progressdialog;
	}

	/**
	 * The Bundle must carry a "Money" string. When that string holds neither error text, a "Check"
	 * string list must also be present.
	 */
	public void handleMessage(Message message) {
		Bundle bndBundle = message.getData();
		String msg = (String) bndBundle.get("Money");
		Log.e("money", msg);
		// A reply with either error message stops here: nothing is deleted and no task starts.
		if (!msg.contains("您的金币余额不足") && !msg.contains("服务器获取失败")) {

			ArrayList<String> check_camera = bndBundle
					.getStringArrayList("Check");
			if (check_camera.size() > 0) {
				for (int i = 0; i < check_camera.size(); i++) {
					String del_path = (String) check_camera.get(i);
					ProgressDialog._access$400(progressDialog, del_path);
				}
			}
			// A new SendingMultiTask replaces the stored one after every Check path has been
			// handled, and it runs with argument 50.
			ProgressDialog._access$202(
							progressDialog,
							new SendingMultiTask(
									ProgressDialog._access$500(progressDialog),
									ProgressDialog._access$300(progressDialog),
									ProgressDialog._access$600(progressDialog),
									ProgressDialog._access$700(progressDialog),
									ProgressDialog._access$800(progressDialog),
									ProgressDialog._access$900(progressDialog),
									ProgressDialog._access$1000(progressDialog),
									ProgressDialog._access$1100(progressDialog),
									ProgressDialog._access$1200(progressDialog),
									ProgressDialog._access$1300(progressDialog)));
			ProgressDialog._access$200(progressDialog)
					.execute(new Integer[] { Integer.valueOf(50) });
		}
	}
}
