package com.example.MobilePhotokx;

import android.content.DialogInterface;
import android.view.KeyEvent;

class ProgressDialog$1 implements DialogInterface.OnKeyListener {
	final ProgressDialog progressDialog;

	ProgressDialog$1(ProgressDialog progressdialog) {
		progressDialog = progressdialog;
	}

	/**
	 * Key code 4 is the back key. It is always consumed, so it never closes the dialog by itself.
	 * Other keys pass through.
	 */
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == 4) {
			if (!ProgressDialog._access$000(progressDialog)) {
				ProgressDialog._access$100(progressDialog);
			}
			flag = true;
		}
		return flag;
	}
}
