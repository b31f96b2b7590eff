/*
 * Shows a list of notice rows in a full-screen, mask-styled dialog that the user closes with its
 * acknowledge button. The class extends Dialog, but the constructor builds a separate inner Dialog
 * from the downhistory layout and binds a NoticeListAdapter over the given rows. The overridden
 * show and hide forward to that inner dialog, so those are the calls that open and close what the
 * user sees.
 */
package com.example.MobilePhotokx;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.example.MobilePhotokx.adapter.NoticeListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class NoticeDisplayActivity extends Dialog {
	private Dialog dialog;
	private ListView listView;
	private Button btn_know;
	private NoticeListAdapter noticeListAdapter;
	public NoticeDisplayActivity(Context context,
			ArrayList<HashMap<String, String>> mData) {
		super(context);
		dialog = new Dialog(context, R.style.mask_dialog);
		LinearLayout popView = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.downhistory_layout, null);
		dialog.setContentView(popView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		dialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		// Only the acknowledge button can close it, because a tap outside the window is ignored.
		dialog.setCanceledOnTouchOutside(false);
		
		listView = (ListView) popView.findViewById(R.id.notice_list);
		btn_know = (Button) popView.findViewById(R.id.btn_know);
		btn_know.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This calls the overridden hide, which dismisses the inner dialog rather than
				// just hiding it.
				hide();
			}
		});
		noticeListAdapter = new NoticeListAdapter(context, mData);
		listView.setAdapter(noticeListAdapter);
	}

	/**
	 * 显示Dialog方法
	 */
	@Override
	public void show() {
		dialog.show();
	}

	/**
	 * 关闭Dialog方法
	 */
	@Override
	public void hide() {
		dialog.dismiss();
	}
}
