/*
 * Popup offering two actions when coins run short; it shows and hides an inner dialog styled
 * mask_dialog, not the Dialog it extends. Button taps report 1 for the task button and 2 for the
 * recharge button through the listener, so setListener must come before any tap.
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

public class MoneyLeakDialog extends Dialog {	
	private Context context;
	private Dialog dialog;
	private TextView textView;
	
	private MoneyListener moneyListener;
	
	
	public MoneyLeakDialog(Context cont) {
		super(cont);
		context=cont;
		dialog = new Dialog(context,R.style.mask_dialog);
		LinearLayout popView=(LinearLayout)LayoutInflater.from(context)
				.inflate(R.layout.money_leak_layout, null);
        // Touching outside the popup closes it without calling the listener.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(popView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        dialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        
        Button btn_task=(Button)popView.findViewById(R.id.btn_task);
        Button btn_chongzhi=(Button)popView.findViewById(R.id.btn_chongzhi);
        
        btn_task.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//go to task
				moneyListener.setMoneyListener(1);
				hidDialog();
			}
		});
        // Unlike the task button, this one leaves the popup open after reporting 2.
        btn_chongzhi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//go to recharge
				moneyListener.setMoneyListener(2);
			}
		});       
	}
	
	public void setListener(MoneyListener listener) {
		moneyListener = listener;
	}

	public void showDialog(){
		dialog.show();	
	}
	
	public void hidDialog(){
		dialog.dismiss();
	}
}
