/*
 * Lists the photo shares of other users fetched from the network and opens a detail screen for one
 * of them. onCreate reads the user's number, nickname and 3G setting from the Setting_Pref
 * preferences and decides connectivity once: Wi-Fi only, or Wi-Fi or mobile data when 3G is
 * allowed. It then binds an ImportAdapter to a pull-to-refresh list. Refreshes come from onResume,
 * a pull-down, the refresh button and the return from the detail screen. Each one starts
 * ObtainPictureCount with a Handler whose message swaps in a fresh adapter. is_manul marks
 * refreshes the user started, so that only they end with a success toast.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.adapter.ImportAdapter;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.controltool.MyListView;
import com.example.MobilePhotokx.soaptool.ObtainPictureCount;
import com.example.MobilePhotokx.webtool.Get3GState;
import com.example.MobilePhotokx.webtool.GetWifiState;

import java.util.HashMap;

/**
 * Function: 浏览考友的图片
 * 
 */
public class ReceiveActivity extends Activity implements View.OnClickListener{

	private Button back_btn, btn_refresh;
	private MyListView imprt_list;
	private ImportAdapter importAdapter;
	private TextView num_txt, name_txt;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private String SETTING_PREF = "Setting_Pref";
	private String myNumberKey = "my_number";
	private String myNicknameKey = "my_nickname";
	private String myMoneyKey = "my_money";
	private String androidIdKey = "my_androidId";
	private String enable3gKey = "enable3G";
	private String androidId;

	private String number = "";
	private String nickname = "";
	private String money = "";
	private boolean enable_3g;
	/**
	 * Assigned only in onCreate, so a network change while this screen stays open is not noticed.
	 */
	private boolean is_conn;
	/**
	 * Set by a pull-down or the refresh button, and cleared once its toast is shown or by
	 * onActivityResult.
	 */
	private boolean is_manul = false;
	private Toast toast;
	private Activity activity;
	/**
	 * The "no new photos" empty view, created at most once per activity.
	 */
	private TextView tv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.receive_layout);
		activity = this;
		readPreference();
		if (enable_3g)
			is_conn = (new GetWifiState().isWifiConnected(this)) || (new Get3GState().checkNetworkInfo(this));
		else
			is_conn = new GetWifiState().isWifiConnected(this);
		Bundle extraBundle = getIntent().getExtras();
		if (!extraBundle.isEmpty()) {
			
		}
		
		// Head
		back_btn = (Button) findViewById(R.id.btn_back);			
		name_txt = (TextView) findViewById(R.id.user_name);
		num_txt = (TextView) findViewById(R.id.user_num);
		btn_refresh = (Button) findViewById(R.id.btn_refresh);

		back_btn.setOnClickListener(this);
		btn_refresh.setOnClickListener(this);
		name_txt.setText(nickname);
		num_txt.setText("[" + number + "]");
		
		imprt_list = (MyListView) findViewById(R.id.import_list);
		importAdapter = new ImportAdapter(this, this);
		imprt_list.setAdapter(importAdapter);		
		imprt_list.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				is_manul = true;
				RefreshList();
			}
		});		
		setOnGridViewListener();
	}
	
	

	@Override
	protected void onResume() {
		super.onResume();
		// 判断是否有设置过昵称，如果没有则需要新建
		if (nickname.length() == 0 && is_conn) {
			SetNickNameDialog setNickNameDialog = new SetNickNameDialog(this, "为自己设个昵称吧！");
			SetNameListener setNameListener = new SetNameListener() {

				@Override
				public void displayName(String Name) {
					nickname = Name;
					name_txt.setText(nickname);
					// Writes back only the number and nickname; the stored money and androidId
					// values are left as they were.
					SaveSet();
				}
			};
			setNickNameDialog.setDialogListener(setNameListener);
			setNickNameDialog.showDialog();
		}
		if (is_conn) {
			// Coming back from the detail screen runs both this refresh and the one in
			// onActivityResult.
			RefreshList();
		}
	}

	/**
	 * 从配置文件中读取设置
	 */
	private void readPreference(){
		sharedPreferences = this.getSharedPreferences(SETTING_PREF,MODE_PRIVATE);
		number = sharedPreferences.getString(myNumberKey, "");
		nickname = sharedPreferences.getString(myNicknameKey, "");
		money = sharedPreferences.getString(myMoneyKey, "");
		androidId = sharedPreferences.getString(androidIdKey, "");
		enable_3g = sharedPreferences.getBoolean(enable3gKey, true);
		
	}
	private void SaveSet() {
		editor = sharedPreferences.edit();
		editor.putString(myNumberKey, number);
		editor.putString(myNicknameKey, nickname);// 用户的昵称
		editor.commit();
	}

	/**
	 * Active Function: 读取网络上已经上传的照片简略信息
	 */
	private void RefreshList() {
		// The message's contents are never read; any message rebuilds the list.
		Handler myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(is_manul){
					toast = InfoToast.makeText(ReceiveActivity.this, "刷新成功", Gravity.CENTER, Toast.LENGTH_SHORT);
					toast.show();
					is_manul = false;
				}
				
				// A fresh ImportAdapter reloads the rows from the table ObtainPictureCount has just
				// rebuilt. An empty list gets a "no new photos" text as its empty view, added once and
				// then shown or hidden by the list itself.
				importAdapter = new ImportAdapter(activity, ReceiveActivity.this.getApplicationContext());
				imprt_list.setAdapter(importAdapter);
				if (imprt_list.getCount() == 0 && tv == null) {
					tv = new TextView(ReceiveActivity.this);
					tv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
					tv.setPadding(0, 50, 0, 0);
					tv.setHeight(44);
					tv.setTextColor(getResources().getColor(R.color.list_left));
					tv.setTextSize(16);
					tv.setText("没有新照片");
					addContentView(tv, new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT,
							RelativeLayout.LayoutParams.FILL_PARENT));
					imprt_list.setEmptyView(tv);
				}
				
				// Closes the pull-down header for automatic refreshes too, not just manual ones.
				imprt_list.onRefreshComplete();
			}
		};

		// Offline, no request is made and the pull-down header is closed at once.
		if (is_conn)
			new ObtainPictureCount(this, number, myHandler).start();
		else
			imprt_list.onRefreshComplete();
	}
		
	
	/**
	 * Active Function: 给下载列表添加点击浏览处理
	 */
	private void setOnGridViewListener() {
		imprt_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 列表带有下拉刷新头，位置需减一
				HashMap<String, Object> tmp = (HashMap<String, Object>) importAdapter.getItem(position-1);
				if (tmp != null) {
					if(toast != null){
						toast.cancel();
					}
					String user_name = tmp.get("user_name").toString();
					String user_number = tmp.get("user_number").toString();
					String is_friend = tmp.get("is_friend").toString();
					String user_remark = tmp.get("user_remark").toString();
					String count = tmp.get("pic_count").toString();
					String machine_id = "";
					// A row whose pic_count is "0" is passed on with an empty machine_id instead
					// of reading that key.
					if(!count.equals("0"))
						machine_id = tmp.get("machine_id").toString();
					Intent j = new Intent(ReceiveActivity.this,ImportDetailActivity.class);
					j.putExtra("name", user_name);
					j.putExtra("number", user_number);
					j.putExtra("user_remark", user_remark);//备注
					j.putExtra("is_friend", is_friend);
					j.putExtra("machine_id", machine_id);
					j.putExtra("bsq_number", number);// 自己的朋友号
					j.putExtra("is_conn", is_conn);
					// Request code 0 is the code that onActivityResult checks to refresh the list
					// on return.
					startActivityForResult(j, 0);// 跳转到下一个图片预览界面
				}
			}
		});
	}

	/**
	 * Active Function: 接受点击事件处理（返回键、刷新键）
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:// 返回键
			finish();
			break;
		case R.id.btn_refresh:// 刷新键
			// An empty number blocks a refresh from this button, though a pull-down does not check
			// for it.
			if (number.equals("")) {
				Toast t = Toast.makeText(getApplicationContext(), "倍视亲号未初始化，请联网设置",Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
				t.setDuration(Toast.LENGTH_LONG);
				t.show();
			} else {
				is_manul = true;				
				RefreshList();
			}
			break;
		// 其他按钮
		default:
			break;
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)    
    {    		
    	Log.e("activity","result for finish" + requestCode);
        // The refresh runs without a toast, and resultCode and data are ignored.
        if (requestCode == 0)  {
        	is_manul = false;
        	RefreshList();        	    
        }
        
    }
	
	/**
	 * Active Function: 接受返回键点击处理，关闭当前界面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0) {
        	// Cancels any toast still showing, so it does not stay on screen after this activity
        	// closes.
        	if(toast != null){
				toast.cancel();
			}
        	finish();
        	return true;
        }
        return false;
    }
		
	
}
