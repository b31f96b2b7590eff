/*
 * Reuses the text dialog layout to ask whether to update, renaming its buttons, and passes the OK
 * choice to an UpdateListener; Cancel only dismisses. OK does not dismiss the dialog, so the
 * listener or caller must call hidDialog if it should close.
 */
package com.example.MobilePhotokx;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UpdateConfirmDialog extends Dialog{
	private TextView textView;
	private Dialog dialog;
	private Context context;
	private UpdateListener dialogListener;
	public UpdateConfirmDialog(Context context,String text)
	{
		super(context);
		this.context=context;
		dialog=new Dialog(context, R.style.mask_dialog);
		LinearLayout popView=(LinearLayout) LayoutInflater.from(context).inflate(R.layout.text_dialog_layout,null);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(popView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		dialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		
		textView=(TextView) popView.findViewById(R.id.info_txt);
		textView.setText(text);
		Button btn_ok=(Button) popView.findViewById(R.id.nickname_ok);
		Button btn_cancel=(Button) popView.findViewById(R.id.nickname_cancel);
		btn_ok.setText("更新");
		btn_cancel.setText("取消");
		btn_ok.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Calls the listener without a null check, so setDialogListener must run before
				// the user can press OK.
				dialogListener.openUpdateDialog();
			}
		});
		btn_cancel.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	public void setDialogListener(UpdateListener dialogListener) {
		this.dialogListener = dialogListener;
	}
	public void showDialog(){
		dialog.show();
	}
	public void hidDialog(){
		dialog.dismiss();
	}
	
}
