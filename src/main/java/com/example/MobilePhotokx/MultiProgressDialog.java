/*
 * Progress popup for sending selected items to a list of receivers. OpenDialog shows the popup,
 * then StartSending either starts a SendingMultiTask at once, when there are no receivers, or
 * first runs VerificationBeforeSend and starts the task from its reply after dropping the numbers
 * it returned. The receiver list passed in is the caller's own object and is changed in place. The
 * Back key opens a confirmation whose accept action cancels any running task and dismisses the
 * popup; is_open_canel keeps a second confirmation from opening meanwhile.
 */
package com.example.MobilePhotokx;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.MobilePhotokx.soaptool.VerificationBeforeSend;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * multi thumbnail send progress
 *
 */
public class MultiProgressDialog extends Dialog {
	
	private Context mcontext;
	private Dialog dialog;
	
	private TextView send_state;
	private ProgressBar send_progress;
	private SendingMultiTask sendingMultiTask;
	
	/**
	 * Each receiver entry is a map whose "user_number" value identifies it; removeSender deletes
	 * entries from this list.
	 */
	private ArrayList<HashMap<String, Object>> receiver;
	
	private ArrayList<Object> select_list=new ArrayList<Object>();
	
	private String bsqNumber,androidId,message;
	private boolean is_flow;
	
	private ProgressListener listener;
	
	private boolean is_open_canel=false;
	
	public MultiProgressDialog(Context context,ArrayList<Object> slist,String aId,
			String number,ArrayList<HashMap<String, Object>> recver,boolean photo_is_flow
			,String mess) {
		super(context);
		mcontext=context;
		select_list=slist;
		receiver=recver;
		androidId=aId;
		bsqNumber=number;
		is_flow=photo_is_flow;
		message=mess;
		
		dialog = new Dialog(context,R.style.mask_dialog);
		LinearLayout popView=(LinearLayout)LayoutInflater.from(context)
				.inflate(R.layout.progress_dialog_layout, null);
		send_state=(TextView)popView.findViewById(R.id.sending_state);
		send_progress=(ProgressBar)popView.findViewById(R.id.sending_progress);
		
        // Outside taps cannot close the popup; leaving goes through the Back key handler.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(popView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        dialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean handled=false;
				// Back is always consumed so the popup never closes directly; it only opens the
				// confirmation, once at a time. Other keys return false and keep their default
				// handling.
				if(keyCode==KeyEvent.KEYCODE_BACK){
					handled=true;
					//ask whether to stop sending photos
					if(!is_open_canel){
						AbandonSending();
					}
				}
				return handled;
			}
		});
	}
	
	//remove sended number from receiver
	private void removeSender(String number){
		for (int i = 0; i < receiver.size(); i++) {
			if(receiver.get(i).get("user_number").equals(number)){
				receiver.remove(i);
				break;
			}
		}		
	}
	
	//open withdraw dialog
	private void AbandonSending(){
		is_open_canel=true;
		ExitConfirmDialog exitConfirmDialog=new ExitConfirmDialog(mcontext,"取消发送？");
		ExitListener exitListener=new ExitListener() {
			@Override
			public void finishEditing() {
				// Null until a send task has been created; in that case only the dialog is
				// dismissed, and a verification reply that comes later starts no task.
				if(sendingMultiTask!=null){
					Log.e("send multi", "cancel");
					sendingMultiTask.setInterrupter();
					sendingMultiTask.cancel(true);
				}
				dialog.dismiss();
				is_open_canel=false;
			}
		};
		exitConfirmDialog.setDialogListener(exitListener);
		exitConfirmDialog.showDialog();
	}
	
	public void setListener(ProgressListener listn) {
		listener=listn;
	}
	
	//verification before start sending thumbnails
	public void StartSending(){
		
		// An empty receiver list skips verification and starts the task directly below.
		if(receiver.size()>0){
		
		Handler myhandler1=new Handler(){
			@Override
			public void handleMessage(Message msg){
				Bundle b=msg.getData();
				String money=(String)b.get("Money");
				Log.e("money", money);
				// If Money contains either server message, nothing is sent and the progress dialog
				// stays open. Once sending was cancelled (the dialog is closed) nothing is sent either.
				if(dialog.isShowing()&&!money.contains("您的金币余额不足")&&!money.contains("服务器获取失败")){
					// Numbers in Check are dropped before sending; for example, receivers A, B and
					// C with Check holding B leaves the task sending to A and C.
					ArrayList<String> list=b.getStringArrayList("Check");
					
					if(list.size()>0){
						for (int i = 0; i < list.size(); i++) {
							String number=list.get(i);
							removeSender(number);
						}
					}
					
					// Keeping the task in a field lets the Back confirmation interrupt and cancel
					// it.
					sendingMultiTask=new SendingMultiTask(mcontext, dialog, androidId, 
							bsqNumber, send_state, is_flow, receiver, select_list,message,listener);
					sendingMultiTask.execute(50);
				}
			}
		};
		VerificationBeforeSend verificationBeforeSend=new VerificationBeforeSend(mcontext,
				androidId,bsqNumber,receiver,myhandler1);
		verificationBeforeSend.start();
		
		}else{
			sendingMultiTask=new SendingMultiTask(mcontext, dialog, androidId, 
					bsqNumber, send_state, is_flow, receiver, select_list,message,listener);
			sendingMultiTask.execute(50);
		}
	}
	
	/**
	 * Showing first matters: the verification reply only starts sending while the popup is still
	 * showing.
	 */
	public void OpenDialog(){
		dialog.show();
		
		StartSending();
	}
}
