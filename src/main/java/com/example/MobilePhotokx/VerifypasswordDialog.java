/*
 * Shows a password prompt in a separately styled inner Dialog and sends the entered password, with
 * the machine and user identifiers, to a VerifyPassword worker. The worker's reply is handled on
 * the thread that ran the click. Callers construct the dialog, call setDialogListener, then
 * showDialog. Only a "验证成功" result reaches the listener and closes the prompt, while "密码不正确" shows
 * a toast and keeps the prompt open.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.soaptool.VerifyPassword;
import com.example.MobilePhotokx.soaptool.http.GetResponse;

public class VerifypasswordDialog extends Dialog implements View.OnClickListener{
	
	private Button btn_ok, btn_cancel;
	private TextView textView;
	private EditText editText;
	/**
	 * This is the window that showDialog shows and that OK or cancel dismisses; the Dialog this
	 * class extends is never shown by showDialog.
	 */
	private Dialog dialog;
	private Context mcontext;
	private String machineId;
	private String userNumber;
	private String userRemark;
	private int checkType;
	private VerifypwdListener verifypwdListener;
	
	public VerifypasswordDialog(Context context, String userNumber,String machineId,int checkType) {
		super(context);
		mcontext = context;
		dialog = new Dialog(context, R.style.mask_dialog);
		LinearLayout popView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.motify_pwd_layout,
				null);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(popView, new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		dialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		
		this.mcontext = context;
		this.machineId = machineId;
		this.userNumber = userNumber;
		this.checkType = checkType;
		
		textView = (TextView) popView.findViewById(R.id.title_txt);
		editText = (EditText) popView.findViewById(R.id.name_textbox);
		btn_ok = (Button) popView.findViewById(R.id.pwd_ok);
		btn_cancel = (Button) popView.findViewById(R.id.pwd_cancel);

		
		btn_ok.setOnClickListener(this);
		btn_ok.setFocusable(true);
		btn_cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pwd_ok:
			final String passwordString = editText.getText().toString();
			// An empty field never starts a request; it only shows a toast.
			if (passwordString.length() > 0) {
				// The handler is created here, on the thread running onClick, so handleMessage
				// runs on that thread and may touch the views. Each OK press with text creates a
				// new handler and a new worker.
				Handler myhandler = new Handler() {
					
					@Override
					public void handleMessage(Message msg) {
						Bundle bundle = msg.getData();
						GetResponse soaprepsonse = (GetResponse) bundle.get(AppConstants.SOAP_RESPONSE);
						String flag = soaprepsonse.result;
						
						// Any result other than these two strings is ignored, and the prompt stays
						// open.
						if (flag.equals("密码不正确")) {
							UIToast.showToast(mcontext, "密码错误", Gravity.CENTER,Toast.LENGTH_SHORT);
							editText.requestFocus();
						}
						if (flag.equals("验证成功")) {	
							// setDialogListener must have been called before a successful reply
							// arrives, because the listener is invoked directly.
							verifypwdListener.verifypwd(flag);
							dialog.dismiss();
						}
					}
				};
				VerifyPassword verifyPassword = new VerifyPassword(this.machineId,this.userNumber,passwordString,
						myhandler);
				verifyPassword.start();
				
			}else {
				UIToast.showToast(mcontext, "输入不能为空", Gravity.CENTER,Toast.LENGTH_SHORT);
			}
			break;
		case R.id.pwd_cancel:		
			// The soft keyboard is hidden before dismissing so it does not stay up over the screen
			// behind.
			InputMethodManager inputManager = ((InputMethodManager) mcontext.getSystemService(Context.INPUT_METHOD_SERVICE));
			inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			dialog.dismiss();
			break;
		default:
			break;
		}
		
	}
	
    public void setDialogListener(VerifypwdListener listener){
    	this.verifypwdListener = listener;
    }
    public void showDialog(){
   	dialog.show();
   }

}
