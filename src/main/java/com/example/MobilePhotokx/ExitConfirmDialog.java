/*
 * Yes/no confirmation that builds and shows its own inner Dialog with the mask_dialog style,
 * separate from the Dialog it extends. showDialog and hidDialog act on that inner dialog. OK calls
 * the registered ExitListener and then dismisses; cancel, or a touch outside, only dismisses.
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

public class ExitConfirmDialog extends Dialog 
{
	private ExitListener dialogListener;
	private TextView textView;
	private Dialog dialog;	
	private Context context;	
	
	public ExitConfirmDialog(Context mContext,String text)
	{
		super(mContext);
		context = mContext;
		dialog = new Dialog(context,R.style.mask_dialog);
		LinearLayout popView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.text_dialog_layout, null);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(popView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		// Makes the options panel's feature drawable fully transparent.
		dialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		
		textView = (TextView)popView.findViewById(R.id.info_txt);
		textView.setText(text);
		Button btn_ok = (Button)popView.findViewById(R.id.nickname_ok);
		Button btn_cancel = (Button)popView.findViewById(R.id.nickname_cancel);
				
		btn_ok.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) {				
				// setDialogListener must be called before OK is pressed, because dialogListener is
				// null until then.
				dialogListener.finishEditing();
				hidDialog();
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{							
				dialog.dismiss();
			}
		});
		
	}
	
	public void setDialogListener(ExitListener listener)
	{
		this.dialogListener = listener;
	}
	
	public void showDialog()
	{
		dialog.show();
	}
	
	public void hidDialog()
	{
		dialog.dismiss();
	}
}
