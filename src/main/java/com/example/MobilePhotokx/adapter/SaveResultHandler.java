/*
 * Handler for a save result that, for any message it receives, shows a short centered toast on the
 * adapter's context saying the image was saved locally.
 */
package com.example.MobilePhotokx.adapter;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.example.MobilePhotokx.contants.InfoToast;

	class SaveResultHandler extends Handler {

		SaveResultHandler(ImportDetailAdapter adapter) {
			this.adapter = adapter;
		}

		private final ImportDetailAdapter adapter;

		public void handleMessage(Message msg) {
			InfoToast.makeText(adapter.mContext, "已保存到本地", Gravity.CENTER, Toast.LENGTH_SHORT).show();
		}
	}
