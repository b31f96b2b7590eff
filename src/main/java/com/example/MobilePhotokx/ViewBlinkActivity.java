/*
 * Shows the Blink photos stored in the local BlinkPhotobase in a pull-to-refresh grid, and
 * refetches them from the server through GetBlinkPhoto. onCreate fills the grid from the database.
 * onResume and pull-down start a fetch when the network is usable, and handler_blink rereads the
 * database after a successful reply and ends the refresh animation. Whether mobile data counts as
 * usable comes from the enable3G preference read at startup.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.adapter.BlinkDetailAdapter;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.controltool.PullToRefreshBase;
import com.example.MobilePhotokx.controltool.PullToRefreshBase.OnRefreshListener2;
import com.example.MobilePhotokx.controltool.PullToRefreshGridView;
import com.example.MobilePhotokx.database.BlinkPhotobase;
import com.example.MobilePhotokx.soaptool.GetBlinkPhoto;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.webtool.Get3GState;
import com.example.MobilePhotokx.webtool.GetWifiState;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 查看Blink照片列表，支持下拉刷新
 */

public class ViewBlinkActivity extends Activity{

	/**
	 * These are the preference file name and keys read by readPreference; missing keys fall back
	 * to empty strings and, for enable3G, to true.
	 */
	private String SETTING_PREF = "Setting_Pref";
	private String myNumberKey = "my_number";
	private String myNicknameKey = "my_nickname";

	private String androidIdKey = "my_androidId";
	private String enable3gKey = "enable3G";

	private String myNumber;
	private String myName;
	private String androidId;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;

	private GetBlinkPhoto getBlinkPhoto;
	private PullToRefreshGridView mPullRefreshGridView;

	/**
	 * Holds the last result of network_is_on; onResume uses the value set in onCreate or by the
	 * latest pull-down check.
	 */
	private boolean is_conn;
	private boolean enable_3g;
	
	private Button btn_back;
	private ArrayList<HashMap<String, String>> img_url;
	private GridView gridView;
	private BlinkDetailAdapter blinkDetailAdapter;
	private BlinkPhotobase blinkPhotobase;
	private LinearLayout sub_bar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blink_view_layout);
		// Preferences must be read first because network_is_on depends on enable_3g.
		readPreference();
		is_conn = network_is_on();
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.blink_list);
		gridView = mPullRefreshGridView.getRefreshableView();
		btn_back = (Button)findViewById(R.id.btn_back);
		sub_bar = (LinearLayout)findViewById(R.id.sub_bar);
		sub_bar.setVisibility(View.INVISIBLE);
		blinkDetailAdapter = new BlinkDetailAdapter(this,gridView,myNumber,androidId,sub_bar);
		gridView.setAdapter(blinkDetailAdapter);
		blinkPhotobase = new BlinkPhotobase(this);
		img_url = blinkPhotobase.GetAllImageList();
		
		// With no stored rows, the grid shows a centred text view instead of an empty area.
		if(img_url.size() > 0){
			blinkDetailAdapter.GetListItemAll(img_url);
			blinkDetailAdapter.notifyDataSetChanged();
		}
		
		else{
			TextView tv = new TextView(this);
		    tv.setGravity(Gravity.CENTER);
		    tv.setText("没有新照片");
		    mPullRefreshGridView.setEmptyView(tv);
		}
		
		mPullRefreshGridView
				.setOnRefreshListener(new OnRefreshListener2<GridView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						if (network_is_on()) {
							RefreshList();
						} else {
							// Ends the pull gesture at once, since no request is started that
							// would end it later.
							mPullRefreshGridView.onRefreshComplete();
			    			Toast toast = InfoToast.makeText(
			    					ViewBlinkActivity.this, "网络不给力", Gravity.CENTER,Toast.LENGTH_SHORT);	
			    			toast.show();
						}
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
	
					}

		});
		
		btn_back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
	}
	@Override
	protected void onResume() {
		super.onResume();

		// Every resume with a connection starts a new fetch and shows the refresh indicator, so
		// returning to this screen reloads the list.
		if(is_conn){
			mPullRefreshGridView.setRefreshing();
			RefreshList();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops only the queued posts of the current GetBlinkPhoto runnable from handler_blink.
		if (getBlinkPhoto != null)
			handler_blink.removeCallbacks(getBlinkPhoto);

	}	

	// Blink查看消息处理
	private Handler handler_blink = new Handler() {
		// Runs on the main thread that created the activity, so it can update the adapter and
		// views directly.
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			GetResponse response = (GetResponse) bundle
					.get(AppConstants.SOAP_RESPONSE);
			// 服务器返回无错误
			if (response.success == true) {
				// Only the success flag of the response is used; the photo list itself is reread
				// from the database.
				img_url = blinkPhotobase
						.GetAllImageList();
				if(img_url.size()>0){
				blinkDetailAdapter.GetListItemAll(img_url);
				//notifyDataSetChanged is used to refresh the page because the data is changed.
				blinkDetailAdapter.notifyDataSetChanged();
				}
				else{
					TextView tv = new TextView(ViewBlinkActivity.this);
				    tv.setGravity(Gravity.CENTER);
				    tv.setText("没有新照片");
				    mPullRefreshGridView.setEmptyView(tv);
				}
			}
			
			// Called whatever the outcome, so a failed fetch still stops the refresh animation.
			mPullRefreshGridView.onRefreshComplete();			
		}
	};

	/**
	 * Each call makes a new worker and keeps it in getBlinkPhoto so that onPause refers to the
	 * latest one.
	 */
	private void RefreshList() {
		getBlinkPhoto = new GetBlinkPhoto(this, myNumber, handler_blink);
		getBlinkPhoto.start();
	}

	// 网络操作开关
	private boolean network_is_on() {
		// With 3G allowed, either Wi-Fi or mobile data counts as connected; otherwise only Wi-Fi
		// does. The result is also stored in is_conn.
		if (enable_3g)
			is_conn = new GetWifiState().isWifiConnected(this)
					|| new Get3GState().checkNetworkInfo(this);
		else
			is_conn = new GetWifiState().isWifiConnected(this);
		return is_conn;
	}

	private void readPreference() {
		sharedPreferences = getSharedPreferences(SETTING_PREF, MODE_PRIVATE);
		myNumber = sharedPreferences.getString(myNumberKey, "");
		myName = sharedPreferences.getString(myNicknameKey, "");

		androidId = sharedPreferences.getString(androidIdKey, "");
		enable_3g = sharedPreferences.getBoolean(enable3gKey, true);
	}
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press event finishes the activity; repeats of a held back key and
		// all other keys return false.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {

			finish();
			return true;
		}
		return false;
	}

}
