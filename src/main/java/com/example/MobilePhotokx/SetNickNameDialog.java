/*
 * Prompts for a nickname in its own masked dialog, prefilled with the current name. OK rejects an
 * empty name, or one containing a comma, semicolon, single quote or double quote, with a centred
 * toast. Otherwise it sends the name with the device's ANDROID_ID through SendNickName and closes
 * at once. Only a successful server reply passes the name to the listener set by
 * setDialogListener; a failed reply changes nothing.
 */
package com.example.MobilePhotokx;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.soaptool.SendNickName;
import com.example.MobilePhotokx.soaptool.http.GetResponse;

public class SetNickNameDialog extends Dialog implements View.OnClickListener{
	private Button btn_cancel,btn_ok;
	/**
	 * This inner dialog is the one shown and dismissed; the Dialog this class extends only
	 * supplies getContext.
	 */
	private Dialog dialog;
	private EditText editText;
	private Context mcontext;
	private String nickname,androidId;
	private SetNameListener setNameListener;  
	private TextView title;
	public SetNickNameDialog(Context context, String text) {
		super(context);
		dialog = new Dialog(context, R.style.mask_dialog);
		LinearLayout popView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.eidt_dialog_layout , null);
		dialog.setCanceledOnTouchOutside(true);  
		dialog.setContentView(popView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		dialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		title =(TextView)popView.findViewById(R.id.title_txt);
		editText = (EditText) popView.findViewById(R.id.name_textbox);
		btn_cancel = (Button) popView.findViewById(R.id.name_cancel);
		btn_ok = (Button) popView.findViewById(R.id.name_ok);
		// The title depends on whether a current name was passed; an empty name gets the plain
		// request to enter one.
		if(text.length()<=0){
			title.setText("请输入昵称");
		}else{
			title.setText("为自己设个昵称吧！");
		}
		editText.setHint("昵称设定后不可再更改");
		editText.setText(text);
		
		btn_ok.setOnClickListener(this);
		btn_ok.setFocusable(true);
	
		btn_cancel.setOnClickListener(this);
		mcontext = context;
		// The id comes from Settings.Secure here, not from the stored my_androidId preference that
		// SetActivity uses.
		androidId = Settings.Secure.getString(getContext().getContentResolver(),Settings.Secure.ANDROID_ID);			
	}
	 //设置监听器  
    public void setDialogListener(SetNameListener listener){  
    	setNameListener = listener;  
    }
    public void showDialog() {
		dialog.show();
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.name_cancel:
			dialog.dismiss();
			break;
		case R.id.name_ok:
			// The nickname field is read when the reply arrives, not when the handler is built.
			// setNameListener must be set by then, because it is called without a null check.
			Handler myHandler = new Handler(){  
	            public void handleMessage(Message msg) {     			               
	            	Bundle b = msg.getData();
	            	GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
					if(response.success){
						setNameListener.displayName(nickname);
					}
					}};
			nickname = editText.getText().toString();
			if(nickname.length()>0){
				// For example, "a;b" is rejected and the dialog stays open for editing, while "ab"
				// is sent.
				if(nickname.indexOf(",")>=0 || nickname.indexOf(";")>=0 || nickname.indexOf("'")>=0 || nickname.indexOf("\"")>=0){
					Toast t =  Toast.makeText(mcontext, "不能包含\"|,|'|;|等特殊字符}",Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER,0, 0);
					t.show();
				}else{
					SendNickName sendNickName = new SendNickName(androidId,nickname,myHandler);
					sendNickName.start();
					// Closes without waiting for the reply, so on a server failure the caller
					// keeps showing the old name.
					dialog.dismiss();
				}
			}else{
				Toast t =  Toast.makeText(mcontext, "不能为空", Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER,0, 0);
				t.show();
			}
			break;
		}
	}
}
