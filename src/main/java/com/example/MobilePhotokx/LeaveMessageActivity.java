/*
 * A compose screen where the user types a message to go with one or several photos and sends it to
 * a list of receivers, to the flow, or both. onCreate reads the intent extras (multi flag,
 * receiver list, flow flag, and either a picture list or one path) and the saved user data, then
 * onClick routes by those flags. Multi-photo sends go through a progress dialog. Single-photo
 * sends to receivers first start a verification thread, whose reply reaches a Handler that prunes
 * receivers and decides whether uploads start. Each finish() call first sets result code 0 with a
 * boolean "finish" extra: true after sending, false on back.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.soaptool.MultiFlowPhoto;
import com.example.MobilePhotokx.soaptool.MultiUploadImage;
import com.example.MobilePhotokx.soaptool.SendFlowPhoto;
import com.example.MobilePhotokx.soaptool.UploadImage;
import com.example.MobilePhotokx.soaptool.VerificationBeforeSend;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.tools.Logger;
import com.example.MobilePhotokx.webtool.GetEXIF;
import com.example.MobilePhotokx.webtool.PicNetUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class LeaveMessageActivity extends Activity implements View.OnClickListener {
	
	private Context mcontext;
	private EditText editText;
	private Button btn_send;
	private Button btn_back;
	
	/**
	 * Name of the private preferences file that readPreference loads the user's saved values from.
	 */
	private String SETTING_PREF = "Setting_Pref";
	
	private String myNumberKey = "my_number";
	private String myNicknameKey = "my_nickname";
	private String myMoneyKey = "my_money";
	private String androidIdKey = "my_androidId";
	private String hasMessageKey = "has_message";
	
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	
	private String number = "";
	private String nickname = "";
	private String money = "";
	private String androidId;
	
	private String picPath;
	/**
	 * EXIF data read at tap time; its "orientation" entry is passed on when the image is encoded
	 * or sent to the flow.
	 */
	private HashMap<String,Object> pic_info;
	
	private String message;
	
	/**
	 * Each map describes one receiver, keyed at least by "user_number". The verification reply
	 * shrinks this list in place through removeSender, so later uploads see only the remaining
	 * receivers.
	 */
	private ArrayList<HashMap<String, Object>> receiver = new ArrayList<HashMap<String, Object>>();
	private boolean is_flow;
	
	/**
	 * True while no verification request is pending. sendPhoto and SendandFlowPhoto clear it when
	 * they start one, so a second tap before the reply shows "点击太频繁了" instead of sending twice.
	 * The reply paths that go on to send set it back, and so does sendRefused when nothing is sent.
	 */
	private boolean Is_sent = true;
	
	/**
	 * Defaults to true, so without extras onClick takes the multi-photo path with the empty
	 * picList.
	 */
	private boolean multi_select = true;
	private ArrayList<Object> picList = new ArrayList<Object>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leave_message_layout);
		
		mcontext = this;
		Bundle extraBundle = getIntent().getExtras();
		if(extraBundle != null && !extraBundle.isEmpty())
		{
			// The caller sends either a picture list or a single path, never both; only the one
			// matching the multi flag is read.
			multi_select = extraBundle.getBoolean("multi");
			receiver = (ArrayList<HashMap<String, Object>>) extraBundle.getSerializable("receiver");
			is_flow = extraBundle.getBoolean("to_flow");
			
			if(multi_select)
			{
				picList = (ArrayList<Object>) extraBundle.get("pic_list");
			}
			else
			{
				picPath = extraBundle.getString("pic_path");
			}
		}
		readPreference();
		
		editText = (EditText)findViewById(R.id.edit_message);
		// Focus the message box and open the soft keyboard at once so the user can type straight
		// away.
		editText.requestFocus();
		InputMethodManager inputManager =   (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(editText, 0);
		
		btn_send = (Button)findViewById(R.id.btn_send);
		btn_back = (Button)findViewById(R.id.btn_back);
		
		btn_send.setOnClickListener(this);
		btn_back.setOnClickListener(this);
	}

	private void readPreference()
	{
		// Keys missing from the file yield "", so number and androidId are empty strings rather
		// than null when nothing was saved.
		sharedPreferences = mcontext.getSharedPreferences(SETTING_PREF,Context.MODE_PRIVATE);
		number = sharedPreferences.getString(myNumberKey, "");
		nickname = sharedPreferences.getString(myNicknameKey, "");
		money = sharedPreferences.getString(myMoneyKey, "");
		androidId = sharedPreferences.getString(androidIdKey, "");
	}
	
	@Override
	public void onClick(View v) {
		 switch (v.getId()) {
		 case R.id.btn_send:		// 发送相应类型的照片
			// The text is captured once here and handed to whichever send path runs.
			message = editText.getText().toString();
			if(!multi_select)
			{
				// Only the single-photo path disables the button; sendRefused re-enables it.
				btn_send.setEnabled(false);
				btn_send.setText("发送中...");
				// Read before branching because sendPhoto, SendandFlowPhoto and FlowPhoto all use
				// pic_info.
				pic_info = new GetEXIF(mcontext).getEXIF(picPath, 0L);
				// With receivers, the flow flag picks combined send or plain send; with no
				// receivers, only a flow send happens.
				if(receiver.size() > 0)
				{
					if(is_flow)
					{
						SendandFlowPhoto(message); 
					}
					else
					{
						sendPhoto(message);
					}
				}
				else
				{
					if(is_flow)
					{
						FlowPhoto(message);
					}
				}
			}
			else
			{
				multiSend(message);
			}	 
			 break;
		 case R.id.btn_back:
			Intent intent = new Intent();
			// A false "finish" tells the caller that nothing was sent.
			intent.putExtra("finish", false);
			setResult(0, intent);
			finish();
			 break;
		 }
	}
	
	private void multiSend(String message)
	{
		// The dialog gets all send state and does the uploads itself; this activity only waits for
		// finishSending to close with "finish" true.
		MultiProgressDialog multiProgressDialog = new MultiProgressDialog(this,picList,androidId,number,
				receiver,is_flow,message);
		ProgressListener listener = new ProgressListener() {
			@Override
			public void finishSending() {
				Toast toast = InfoToast.makeText(mcontext, "发送完毕", Gravity.CENTER, Toast.LENGTH_LONG);
				toast.show();

				Intent intent = new Intent();
				intent.putExtra("finish", true);
				setResult(0, intent);
				finish();
			}
		};
		multiProgressDialog.setListener(listener);
		multiProgressDialog.OpenDialog();
	}
	
	/**
	 * 发图消息
	 */
	private void sendPhoto(String message)
	{
		Log.e("send","photo");
		// Created on the UI thread, so the verification reply is handled there. Its Bundle carries
		// a "Money" text and a "Check" list of receiver numbers to drop.
		Handler myhandler1 = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				String money = (String) b.get("Money");
				Log.e("money",money);
				// Text containing either refusal phrase means the server refused or failed; it is
				// shown as-is and nothing is uploaded.
				if(!money.contains("您的金币余额不足") && !money.contains("服务器获取失败"))
				{
					ArrayList<String> list = b.getStringArrayList("Check");
					if(list.size() > 0)
					{
							for(int i = 0; i < list.size(); i++)
							{
								String number = list.get(i);
								removeSender(number);
							}
					}
					
					if(receiver.size() > 0)
					{
						// Reports the upload result later; it may run after this activity has
						// finished, and it resets the guard flag.
						Handler handler = new Handler(){
							@Override
							public void handleMessage(Message msg) {
								Bundle b = msg.getData();
								GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
								String res_str = "发送成功";
								if(!response.success)
								{
									res_str = response.result;
								}
								UIToast.showToast(mcontext,res_str,Gravity.CENTER, Toast.LENGTH_LONG);
								Is_sent = true;
							}
						};
						
						// Gets the already pruned receiver list and uploads on its own thread.
						UploadImage uploadImage = new UploadImage(pic_info,androidId, 
								receiver, message,handler);
						uploadImage.start();
					}
					else
					{
						// Every receiver was dropped by the check, so nothing is sent.
						sendRefused("发送失败");
						return;
					}
					
					// The activity closes right after starting the upload without waiting for its
					// result.
					UIToast.showToast(mcontext,"已发送",Gravity.CENTER, Toast.LENGTH_LONG);
					Intent intent = new Intent();
					intent.putExtra("finish", true);
					setResult(0, intent);
					finish();
				}
				else
				{
					sendRefused(money);
				}
			}
		};
		
		// Starts at most one verification at a time; the flag stays false until a reply path
		// resets it.
		if(Is_sent)
		{
			VerificationBeforeSend verificationBeforeSend = new VerificationBeforeSend(mcontext, androidId, 
					number, receiver, myhandler1);
			verificationBeforeSend.start();
			Is_sent = false;
		}
		else
		{
			UIToast.showToast(mcontext,"点击太频繁了",Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Nothing was sent: shows why and lets the send button work again.
	 */
	private void sendRefused(String text)
	{
		Is_sent = true;
		UIToast.showToast(mcontext,text,Gravity.CENTER, Toast.LENGTH_LONG);
		btn_send.setEnabled(true);
		btn_send.setText("发送");
	}
	
	/**
	 * 从接收者列表中移除指定号码
	 * @param number 要移除的号码
	 */
	private void removeSender(String number)
	{
		// Removes only the first receiver whose "user_number" matches. The break also avoids
		// skipping an entry after the index shift; for example, [A, B, A] minus A gives [B, A].
		for(int i = 0; i < receiver.size(); i++)
		{
			if(receiver.get(i).get("user_number").equals(number))
			{
				receiver.remove(i);
				break;
			}
		}
	}
		
	/**
	 * 发图消息并漂流照片
	 */
	private void SendandFlowPhoto(String message)
	{
		Handler myhandler1 = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				String money = (String) b.get("Money");
				Logger.e("money",money);
				if(!money.contains("您的金币余额不足") && !money.contains("服务器获取失败"))
				{
					ArrayList<String> list = b.getStringArrayList("Check");
					if(list.size() > 0)
					{
							for(int i = 0; i < list.size(); i++)
							{
								String number = list.get(i);
								removeSender(number);
							}
					}
					
					// The image is encoded once, with its orientation, and the same string is
					// shared by the receiver upload and the flow upload.
					PicNetUtil picNetUtil = new PicNetUtil();
					String imgStr = picNetUtil.
							bitmapToString(picPath, 
									pic_info.get("orientation").toString());
					
					// Receivers are uploaded only if any remain after pruning, but the flow upload
					// below runs either way.
					if(receiver.size() > 0)
					{
						MultiUploadImage multiUploadImage = new MultiUploadImage(androidId, pic_info, 
								receiver, message, imgStr);
						multiUploadImage.start();		
					}
					MultiFlowPhoto multiFlowPhoto = new  MultiFlowPhoto(number, message,imgStr);
					multiFlowPhoto.start();
					
					// Reset before finishing since no later handler for this path clears the
					// guard.
					Is_sent = true;
					UIToast.showToast(mcontext,"已发送",Gravity.CENTER, Toast.LENGTH_LONG);
					Intent intent = new Intent();
					intent.putExtra("finish", true);
					setResult(0, intent);
					finish();
				}
				else
				{
					sendRefused(money);
				}
			}
		};
		
		if(Is_sent)
		{
			VerificationBeforeSend verificationBeforeSend = new VerificationBeforeSend(mcontext, androidId, 
					number, receiver, myhandler1);
			verificationBeforeSend.start();
			Is_sent = false;
		}
		else
		{
			// Same guard message as sendPhoto, built as a centered Toast directly.
			Toast t = Toast.makeText(mcontext,"点击太频繁了",Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}
	}
	
	/**
	 * 仅漂流照片
	 */
	private void FlowPhoto(String message)
	{
		Handler handler_flow = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
				// Success is shown only when the result is exactly "1"; any other reply shows
				// nothing.
				if(response.result.equals("1"))
				{
					Logger.e("send", "photo success");
					UIToast.showToast(LeaveMessageActivity.this,"漂流照片发送成功",Gravity.CENTER, Toast.LENGTH_LONG);
				}
			}
		};
		
		// Unlike SendandFlowPhoto, the path and orientation go to SendFlowPhoto, which loads the
		// image itself.
		String ori = pic_info.get("orientation").toString();
		SendFlowPhoto sendFlowPhoto = new SendFlowPhoto(number, picPath, message,ori, handler_flow);
		sendFlowPhoto.start();
		// Reached only from onClick's no-receiver flow branch, so this holds there; the activity
		// closes without waiting for handler_flow.
		if(receiver.size() == 0 && is_flow)
		{
			UIToast.showToast(this,"已发送",Gravity.CENTER, Toast.LENGTH_LONG);
			Intent intent = new Intent();
			intent.putExtra("finish", true);
			setResult(0, intent);
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press (repeat count 0) is handled, ending the screen the same way as
		// the back button.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			intent.putExtra("finish", false);
			setResult(0, intent);
			finish();
			return true;
		}
		// Other keys are reported as not consumed.
		return false;
	}
}
