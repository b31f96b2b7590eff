package com.example.MobilePhotokx;

import android.util.Log;

class ProgressDialog$2 implements ExitListener {
	final ProgressDialog progressDialog;

	ProgressDialog$2(ProgressDialog progressdialog) {
		progressDialog = progressdialog;
	}

	/**
	 * Any running task is interrupted and cancelled before the dialog is dismissed. cancel(true)
	 * allows its thread to be interrupted.
	 */
	public void finishEditing() {
		if (ProgressDialog._access$200(progressDialog) != null) {
			Log.e("send multi", "cancel");
			ProgressDialog._access$200(progressDialog).setInterrupter();
			ProgressDialog._access$200(progressDialog).cancel(true);
		}
		ProgressDialog._access$300(progressDialog).dismiss();
		ProgressDialog._access$002(progressDialog, false);
	}
}
