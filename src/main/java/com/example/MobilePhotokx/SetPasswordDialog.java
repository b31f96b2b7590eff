/*
 * Collects a new password twice and, when both entries match, sends it to the server on a
 * background SetPassword worker together with the number and device id read from the Setting_Pref
 * preferences. The confirm button and the Enter key both call setChangePasswordRequest, which
 * works in two steps: while the first box has focus it only moves focus to the second box, and
 * only a later press compares and submits. The server reply comes back through a Handler, which on
 * success records in preferences that the password is set, hides the keyboard and dismisses the
 * dialog.
 */
package com.example.MobilePhotokx;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.soaptool.SetPassword;
import com.example.MobilePhotokx.soaptool.http.GetResponse;

/**
 * All showing and dismissing goes through the inner dialog field, which holds the inflated layout;
 * this instance itself is never given a content view here.
 */
public class SetPasswordDialog extends Dialog{
	private Context mcontext;
	private Dialog dialog;
	private Button btn_cancel,btn_sure;
	private EditText pwd_box,pwd_confirm_box;
	private SharedPreferences.Editor editor;
	private SharedPreferences sharedPreferences;
	private String SETTING_PREF="Setting_Pref";
	private String myNumberKey="my_number";
	private String myNicknameKey="my_nickname";
	private String androidIdKey="my_androidId";
	/**
	 * Read into password_done at construction, and written as true after a successful request.
	 */
	private String passwordDoneKey="set_password";
	private String number = "";
	private String nickname = "";
	private String androidId;
	private boolean password_done;
	
	public SetPasswordDialog(Context context){
		super(context);
		this.mcontext=context;
		dialog=new Dialog(context,R.style.view_dialog);
		LinearLayout popView=(LinearLayout) LayoutInflater.from(context).inflate(R.layout.setpassword_layout,null);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(popView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		dialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);

		btn_cancel=(Button) popView.findViewById(R.id.btn_back);
		btn_sure=(Button) popView.findViewById(R.id.btn_sure);
	
		pwd_box=(EditText) popView.findViewById(R.id.pwd1);
		pwd_confirm_box=(EditText) popView.findViewById(R.id.pwd2);
		pwd_box.requestFocus();
		btn_cancel.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) context
					    .getSystemService(Context.INPUT_METHOD_SERVICE);
					// Toggles the soft keyboard before closing so it does not stay over the screen
					// beneath the dialog.
					imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
				dialog.dismiss();
			}
		});
		btn_sure.setOnClickListener(new android.view.View.OnClickListener() {		
			@Override
			public void onClick(View v) {	
				setChangePasswordRequest();
			}
		});
		sharedPreferences = mcontext
				.getSharedPreferences(SETTING_PREF, Context.MODE_PRIVATE);
		// Missing entries fall back to empty strings or false, so a request can go out with an
		// empty number or id.
		number = sharedPreferences.getString(myNumberKey, "");
		nickname = sharedPreferences.getString(myNicknameKey, "");
		androidId = sharedPreferences.getString(androidIdKey, "");
		password_done = sharedPreferences.getBoolean(passwordDoneKey, false);	
		dialog.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true marks Enter and Back as consumed; any other key returns false so
				// the dialog handles it normally.
				boolean confirm = true;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// Only the ACTION_DOWN event triggers the request, and the matching ACTION_UP
					// is still consumed, so one Enter press advances focus or submits once, not
					// twice.
					if (event.getAction() == KeyEvent.ACTION_DOWN)
						setChangePasswordRequest();		
				} else if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					
					dialog.dismiss();
				}
				else{
					confirm = false;
				}
				return confirm;
			}
		});
	}
	public void show(){
		dialog.show();
		// Focus is requested again after showing so the first box is focused on open, which the
		// two-step logic in setChangePasswordRequest relies on.
		pwd_box.requestFocus();
	}
	public void setChangePasswordRequest(){
		// Example: the user types in the first box and presses confirm, so focus moves to the
		// second box and nothing is sent; the next press finds the first box unfocused and reaches
		// the comparison.
		if(pwd_box.isFocused())
		{
			pwd_box.clearFocus();
			pwd_confirm_box.requestFocus();
		}
		else{
		String pwd=pwd_box.getText().toString();
		String pwd_confirm=pwd_confirm_box.getText().toString();
		pwd_confirm_box.clearFocus();
		pwd_box.clearFocus();
		// Two empty boxes count as a match, so an empty password is sent.
		if(pwd.equals(pwd_confirm))
		{			
		// Created on the calling UI thread, so handleMessage runs there and can touch the views
		// and show toasts.
		Handler myhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				// The worker is expected to put its GetResponse in the message data under
				// AppConstants.SOAP_RESPONSE.
				GetResponse response=(GetResponse) b.get(AppConstants.SOAP_RESPONSE);
				if(response.success)
				{
					
					editor=sharedPreferences.edit();							
					editor.putBoolean(passwordDoneKey, true);
					editor.commit();
					UIToast.showToast(mcontext, "设置成功",Gravity.CENTER, Toast.LENGTH_LONG);
					InputMethodManager imm = (InputMethodManager) mcontext
						    .getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
					dialog.dismiss();
				}
				else{
					UIToast.showToast(mcontext, "网络不给力", Gravity.CENTER, Toast.LENGTH_LONG);
				}
				
			}
		};
			// Sends the androidId and number loaded in the constructor with the typed password;
			// the worker thread posts its result to myhandler.
			SetPassword setPassword=new SetPassword(androidId, number, pwd, myhandler);
			setPassword.start();
		}
		else{
			UIToast.showToast(mcontext, "两次输入不一致", Gravity.CENTER, Toast.LENGTH_LONG);
			// On mismatch the confirmation box is cleared and focus goes back to the first box, so
			// the next confirm press again only moves focus.
			pwd_confirm_box.setText("");
			pwd_confirm_box.clearFocus();
			pwd_box.requestFocus();
		}
		
	}
}
}
