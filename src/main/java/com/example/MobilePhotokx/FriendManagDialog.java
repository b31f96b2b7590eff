/*
 * Friend manager shown in its own inner Dialog with the view_dialog style. On construction it
 * loads the user's number and device id from the Setting_Pref preferences, creating and saving the
 * id if none is stored. It then binds a FriendListViewAdapter to the list. Adding a friend checks
 * the typed number locally first, then runs AddFriend on a separate thread; the handler updates
 * the local database, the list and a toast from the result. The edit button toggles the adapter's
 * edit state, and the back button or Back key dismisses the dialog.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.MobilePhotokx.adapter.FriendListViewAdapter;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.soaptool.AddFriend;
import com.example.MobilePhotokx.tools.GetAndroidId;
import com.example.MobilePhotokx.tools.Logger;

public class FriendManagDialog extends Dialog implements View.OnClickListener
{
	
	private Context mcontext;
	private LinearLayout popView;
	private Dialog dialog;	
	
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;	
	
	private Button btn_back;
	private Button btn_edit;
	private ListView listView;
	private EditText editText;
	private Button btn_add;
	private FriendListViewAdapter friendListViewAdapter;
	
	private String SETTING_PREF = "Setting_Pref";
	private String myNumberKey = "my_number";
	private String myNicknameKey = "my_nickname";
	private String myMoneyKey = "my_money";
	private String androidIdKey = "my_androidId";
	private String enable3gKey = "enable3G";
	
	private String number = "";
	private String nickname = ""; 
	private String money = ""; 
	private String androidId; 
	private boolean enable_3g;

	/**
	 * Flipped by each edit-button press and pushed into the adapter.
	 */
	private boolean Is_edit = false;
	
	private ImportListbase importListbase;
	
	public FriendManagDialog(Context context,int screen_width) 
	{
		super(context);
		
		mcontext = context;
		popView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.friend_layout, null);
		dialog = new Dialog(mcontext,R.style.view_dialog);		
		dialog.setContentView(popView,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));					
		dialog.setCanceledOnTouchOutside(true);			
		// Back dismisses only the inner dialog and consumes the key; all other keys pass through.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {				
				boolean handled;
				
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					hideDialog();
					handled = true;
				} else
					handled = false;
				return handled;
			}
		});
		
		readPreference();
		
		importListbase = new ImportListbase(mcontext);
						
		btn_back = (Button)popView.findViewById(R.id.btn_back);
		btn_edit = (Button)popView.findViewById(R.id.btn_edit);
		listView = (ListView)popView.findViewById(R.id.friend_list1);
		editText = (EditText)popView.findViewById(R.id.buddy_id);
		btn_add = (Button)popView.findViewById(R.id.btn_add);		
		friendListViewAdapter = new FriendListViewAdapter(context,androidId,listView,number);
		listView.setAdapter(friendListViewAdapter);
		
		btn_back.setOnClickListener(this);
		btn_edit.setOnClickListener(this);
		btn_add.setOnClickListener(this);
	}
	
	private void readPreference() {
		sharedPreferences = mcontext.getSharedPreferences(SETTING_PREF,
				Context.MODE_PRIVATE);
		
		number = sharedPreferences.getString(myNumberKey, "");
		nickname = sharedPreferences.getString(myNicknameKey, "");
		money = sharedPreferences.getString(myMoneyKey, "");
		androidId = sharedPreferences.getString(androidIdKey, "");
		// Stored values are only read here; nickname, money and enable_3g are not used again in
		// this class.
		enable_3g = sharedPreferences.getBoolean(enable3gKey, false);
		
		// The first time through, a device id is generated and committed under my_androidId, so
		// later reads of that key, GetBannerService included, get the same value.
		if("".equals(androidId))
		{
			androidId = new GetAndroidId(mcontext).getDeviceId();
			editor = sharedPreferences.edit();
			editor.putString(androidIdKey, androidId);
			editor.commit();
		}
	}
	
	private void hideDialog()
	{
		dialog.dismiss();
	}
	
	
	public void showDialog()
	{
		dialog.show();
	}


	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.btn_back:
			hideDialog();
			break;
		case R.id.btn_add:
			AddUser();
			break;
		case R.id.btn_edit:
			Is_edit = !Is_edit;
			friendListViewAdapter.setEidtState(Is_edit);
			// Setting the adapter again makes the list rebuild its rows in the new edit state.
			listView.setAdapter(friendListViewAdapter);
			break;
		}
	}
	
	private void AddUser()
	{
		final String add_number = editText.getText().toString();
		
		// Created on the calling UI thread, so handleMessage runs there and may touch views. The
		// "Exist" value picks the outcome: 1 adds the friend, 0 and -2 show failure toasts, and
		// other values are ignored. A bundle without "Exist" reads as 0.
		Handler myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				int result = b.getInt("Exist");
				
				switch(result)
				{
				case 1:
					String nickName = b.getString("NickName").toString();
					//insert new friend into the database
					importListbase.insertNewFriend(nickName, add_number, "0", "");
					//update user list
					friendListViewAdapter.addData(nickName, add_number);
					friendListViewAdapter.notifyDataSetChanged();
					//clean this textview
					editText.setText("");
					editText.setHint("请输入对方倍视亲号");
					UIToast.showToast(mcontext, "添加成功", Gravity.CENTER, Toast.LENGTH_LONG);
					break;
				case 0:
					UIToast.showToast(mcontext, "添加失败", Gravity.CENTER, Toast.LENGTH_LONG);
					break;
				case -2:
					UIToast.showToast(mcontext, "此号不存在", Gravity.CENTER, Toast.LENGTH_LONG);
					break;
				default:
					break;
				}				
			}
		};

		// The input is compared as typed, with no trimming: if the stored number is "" and the
		// field is empty, this counts as adding yourself.
		if (add_number.equals(number))
		{
			Logger.e("click","addFri1");
			UIToast.showToast(mcontext, "你输入的是自己的倍视亲号。", Gravity.CENTER, Toast.LENGTH_LONG);	
		}
		else
		{
			// The local database is checked before any network request, so a known friend never
			// reaches AddFriend.
			if(importListbase.IsExistFriend(add_number))
				UIToast.showToast(mcontext, "您已添加此人为好友", Gravity.CENTER, Toast.LENGTH_LONG);					
			else
			{	
				AddFriend addFriend = new AddFriend(androidId,add_number,"", myHandler);
				addFriend.start();
			}
		}		
	}
}
