/*
 * Sends the text typed in the adapter's reply box as a message to the sender whose photos the
 * adapter shows, then hides the action sheet and keyboard. The send runs through ReplyMessage,
 * which reports back to a Handler that toasts the outcome.
 */
package com.example.MobilePhotokx.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.soaptool.ReplyMessage;
import com.example.MobilePhotokx.soaptool.http.GetResponse;

class ReplyClickListener implements OnClickListener {

	ReplyClickListener(ImportDetailAdapter adapter) {
		this.adapter = adapter;
	}

	private final ImportDetailAdapter adapter;

	@Override
	public void onClick(View view) {

		String message = adapter.getReplyInput().getText().toString();

		if (message.length() > 0) {
			// Made inside onClick, so the Handler binds to the UI thread's looper, and its toasts
			// and text clearing run there.
			Handler myhandler = new Handler() {
				public void handleMessage(Message msg) {

					Bundle b = msg.getData();
					GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
					if (!response.success) {

						UIToast.showToast(adapter.mContext, "发送失败", Gravity.CENTER, Toast.LENGTH_LONG);

					} else {

						UIToast.showToast(adapter.mContext, "发送成功", Gravity.CENTER, Toast.LENGTH_LONG);
						// Cleared only on success, so a failed reply stays in the box to be sent
						// again.
						adapter.getReplyInput().setText("");
					}
				}
			};
			ReplyMessage replyMessage = new ReplyMessage(adapter.getMachineId(), adapter.getMyNumber(),
					adapter.userNumber, message, myhandler);
			replyMessage.start();

			adapter.getActionSheetView().setVisibility(View.GONE);
			adapter.getReplyInput().clearFocus();
			((InputMethodManager) adapter.mContext.getSystemService(Activity.INPUT_METHOD_SERVICE)).toggleSoftInput(0,
					InputMethodManager.HIDE_NOT_ALWAYS);
		} else {

			// An empty box sends nothing and leaves the sheet and keyboard as they were.
			UIToast.showToast(adapter.mContext, "输入不能为空", Gravity.CENTER, Toast.LENGTH_LONG);

		}
	}
}
