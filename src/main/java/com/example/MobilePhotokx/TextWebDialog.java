/*
 * Shows a text message in a confirm dialog; on OK it marks the user number as shielded in the
 * local ImportListbase, sends an AddShieldFriend request in the background and closes. The last
 * request argument depends on is_friend: "0" sends 1 and any other value sends 0. The reply is
 * handled on the UI thread, and only a success produces a toast; failures are silent.
 */
package com.example.MobilePhotokx;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.soaptool.AddShieldFriend;
import com.example.MobilePhotokx.soaptool.http.GetResponse;

public class TextWebDialog  extends Dialog{
	private TextView textView;
	private Dialog dialog;
	private Context context;
	private String is_friend, userNumber, machineId;
	private ImportListbase importListbase;

	public TextWebDialog(Context context, String text , String is_f, String mId, String userNum) {
		super(context);
		this.context = context;
		is_friend = is_f;
		machineId = mId;
		userNumber = userNum;

		dialog=new Dialog(context, R.style.mask_dialog);
		LinearLayout popView=(LinearLayout) LayoutInflater.from(context).inflate(R.layout.text_dialog_layout,null);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(popView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		dialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		
		textView=(TextView) popView.findViewById(R.id.info_txt);
		textView.setText(text);
		importListbase=new ImportListbase(context);
		Button btn_ok=(Button) popView.findViewById(R.id.nickname_ok);
		Button btn_cancel=(Button) popView.findViewById(R.id.nickname_cancel);
		btn_ok.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The local change is made before the network request and is kept even if the
				// request later fails.
				importListbase.ShieldFriend(userNumber);
				shieldThisFreind();
				hidDialog();
			}
		});
		btn_cancel.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	private void shieldThisFreind() {
		// Created on the UI thread, so the success toast is shown from that thread.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				GetResponse response = (GetResponse) b
						.get(AppConstants.SOAP_RESPONSE);
				if (response.success) {
					UIToast.showToast(context,"给对方发送照片可解除屏蔽。", Gravity.CENTER, Toast.LENGTH_SHORT);

				}
			}
		};
		// is_friend must be non-null, since equals is called on it.
		if (is_friend.equals("0")) {

			AddShieldFriend addShieldFriend = new AddShieldFriend(machineId,
					userNumber, handler, 1);
			addShieldFriend.start();

		} else {
			AddShieldFriend addShieldFriend = new AddShieldFriend(machineId,
					userNumber, handler, 0);
			addShieldFriend.start();

		}

	}
	/**
	 * Callers use showDialog and hidDialog, which act on the inner styled dialog that holds the
	 * layout.
	 */
	public void showDialog(){
		dialog.show();
	}
	public void hidDialog(){
		dialog.dismiss();
	}
}
