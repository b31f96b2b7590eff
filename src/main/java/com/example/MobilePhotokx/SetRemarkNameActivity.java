/*
 * Shows an edit box for a contact's remark, titled and hinted from the current name, and on OK
 * sends the text with the machine id and number through a background UpdateRemark worker. A
 * Handler made on the UI thread gets the reply and passes the new remark to the registered
 * SetNameListener on success, or shows a failure toast. The dialog closes as soon as the request
 * starts, before the reply arrives.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.soaptool.UpdateRemark;
import com.example.MobilePhotokx.soaptool.http.GetResponse;

public class SetRemarkNameActivity extends Dialog implements View.OnClickListener {
	private Dialog dialog;
	private Button btn_ok,btn_cancel;
	private TextView textView;
	private EditText editText;
	private Context mcontext;	
	private String userName, userRemark;
	private String machineId,userNumber;
	private SetNameListener setNameListener;

	/**
	 * name must not be null because its length is read; an empty name gives an empty hint and the
	 * enter-remark title, otherwise the current name becomes the hint and the title asks for a
	 * change.
	 */
	public SetRemarkNameActivity(Context context, String name, String num,String machineId) {
		super(context);
		dialog=new Dialog(context,R.style.mask_dialog);
		LinearLayout popView=(LinearLayout) LayoutInflater.from(context).inflate(R.layout.eidt_dialog_layout,null);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(popView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setFeatureDrawableAlpha(0, 0);		
		mcontext =context;
		this.machineId=machineId;
		userName = name;
		userNumber = num;
		textView=(TextView) popView.findViewById(R.id.title_txt);
		editText=(EditText) popView.findViewById(R.id.name_textbox);
		btn_ok=(Button) popView.findViewById(R.id.name_ok);
		btn_cancel=(Button) popView.findViewById(R.id.name_cancel);
	
		if(userName.length()==0){
			editText.setHint("");
			textView.setText("请输入备注");
		}else{
			editText.setHint(userName);
			textView.setText("请修改备注");
		}
		
		btn_ok.setOnClickListener(this);
		btn_ok.setFocusable(true);
		btn_cancel.setOnClickListener(this);		
	}

	/**
	 * Must be set before a successful reply arrives, because the handler calls the listener
	 * without a null check.
	 */
	public void setDialogListener(SetNameListener setNameListener) {
		this.setNameListener = setNameListener;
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
			userRemark=editText.getText().toString();
			// An empty remark skips the character check and is still sent.
			if(userRemark.length()>0){
				// Rejects commas, semicolons and both kinds of quote; the dialog stays open so the
				// user can edit the text.
				if(userRemark.indexOf(",")>=0||userRemark.indexOf(";")>=0||userRemark.indexOf("'")>=0||userRemark.indexOf("\"")>=0)
				{
					UIToast.showToast(mcontext, "不能包含\"|,|'|;|等特殊字符}", Gravity.CENTER, Toast.LENGTH_SHORT);
				}
				else
				{
					SendRemark();
				}
			}
			else{
				SendRemark();
			}
			break;
		}
	}
	private void SendRemark()
	{	
		Handler myHandler=new Handler(){
			public void handleMessage(Message msg) 

			{
				Bundle b = msg.getData();
				GetResponse response=(GetResponse) b.get(AppConstants.SOAP_RESPONSE);
				if(response.success)
				{					
					setNameListener.displayName(userRemark);
				}
				else
				{
					UIToast.showToast(mcontext, "设置备注失败",1);	
				}
			};
		};
		// userRemark is the field set in onClick, which the handler reads again later when
		// reporting the new name.
		UpdateRemark updateRemark=new UpdateRemark(machineId, userNumber, userRemark, myHandler);
		updateRemark.start();
		// Dismissed at once, so a failure is reported only by a toast after the dialog is gone.
		dialog.dismiss();
	}
	
}
