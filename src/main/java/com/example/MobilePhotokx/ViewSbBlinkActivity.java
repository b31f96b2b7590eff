/*
 * Shows one other user's blink photos in a pull-to-refresh grid, filtered from the local
 * BlinkPhotobase by the number passed in the intent extras. Cached rows load in onCreate. Each
 * resume with a connection, and each pull-down, starts a GetBlinkPhoto fetch for the device
 * owner's number. handler_blink reads the database again for that user only when the response
 * reports success. Connectivity is judged by Wi-Fi, plus mobile data when the stored enable3G
 * setting allows it.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.adapter.BlinkDetailAdapter;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.controltool.PullToRefreshBase;
import com.example.MobilePhotokx.controltool.PullToRefreshGridView;
import com.example.MobilePhotokx.database.BlinkPhotobase;
import com.example.MobilePhotokx.soaptool.GetBlinkPhoto;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.webtool.Get3GState;
import com.example.MobilePhotokx.webtool.GetWifiState;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewSbBlinkActivity extends Activity {
	private PullToRefreshGridView mPullRefreshGridView;
	private GridView gridView;
	private Button btn_back;

	private GetBlinkPhoto getBlinkPhoto;

	/**
	 * userNumber and userName come from the intent and select whose photos are shown; myNumber and
	 * androidId come from preferences and identify the device owner.
	 */
	private String userNumber, userName, myNumber, myName, androidId;
	private BlinkDetailAdapter blinkDetailAdapter;
	private ArrayList<HashMap<String, String>> img_url;

	private boolean enable_3g, is_conn;

	private String SETTING_PREF = "Setting_Pref";
	private String myNumberKey = "my_number";
	private String myNicknameKey = "my_nickname";
	private String androidIdKey = "my_androidId";
	private String enable3gKey = "enable3G";

	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;

	private TextView page_title;

	private LinearLayout sub_bar;

	private BlinkPhotobase blinkPhotobase;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blink_view_layout);

		// The intent must carry extras. If the bundle is empty, userNumber and userName stay null.
		Bundle b = getIntent().getExtras();
		if (!b.isEmpty()) {
			userNumber = b.getString("number");
			userName = b.getString("name");
		}
		readPreference();
		is_conn = network_is_on();

		mPullRefreshGridView = (PullToRefreshGridView) this
				.findViewById(R.id.blink_list);
		gridView = mPullRefreshGridView.getRefreshableView();
		btn_back = (Button) findViewById(R.id.btn_back);
		page_title = (TextView) findViewById(R.id.page_title);
		sub_bar = (LinearLayout) findViewById(R.id.sub_bar);

		// The sub bar starts hidden and is also passed to the adapter.
		sub_bar.setVisibility(View.GONE);
		page_title.setText(userName + "的目击照片");

		blinkDetailAdapter = new BlinkDetailAdapter(ViewSbBlinkActivity.this,
				gridView, myNumber, androidId, sub_bar);
		gridView.setAdapter(blinkDetailAdapter);

		blinkPhotobase = new BlinkPhotobase(this);
		img_url = blinkPhotobase.GetImageListbyNumber(userNumber);
		// With no cached rows, a centered placeholder text view becomes the grid's empty view.
		if (img_url.size() > 0) {
			blinkDetailAdapter.GetListItemAll(img_url);
			blinkDetailAdapter.notifyDataSetChanged();
		} else {
			TextView tv = new TextView(this);
			tv.setGravity(Gravity.CENTER);
			tv.setText("没有新照片");

			mPullRefreshGridView.setEmptyView(tv);
		}

		mPullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						if (network_is_on()) {
							RefreshList();
						} else {
							mPullRefreshGridView.onRefreshComplete();
							Toast toast = InfoToast.makeText(ViewSbBlinkActivity.this,
									"网络不给力", Gravity.CENTER, Toast.LENGTH_SHORT);
							toast.show();
						}
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
					}
				});

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewSbBlinkActivity.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// is_conn holds the result of the check made in onCreate or in the latest pull-down; it is
		// not checked again here.
		if (is_conn) {
			mPullRefreshGridView.setRefreshing();
			RefreshList();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (getBlinkPhoto != null) {
			handler_blink.removeCallbacks(getBlinkPhoto);
		}
	}

	private void RefreshList() {
		// The fetch is made with the owner's number, while the grid is filtered by userNumber when
		// the handler reloads it.
		getBlinkPhoto = new GetBlinkPhoto(ViewSbBlinkActivity.this, myNumber,
				handler_blink);
		getBlinkPhoto.start();
	}

	private Handler handler_blink = new Handler() {
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			GetResponse response = (GetResponse) b
					.get(AppConstants.SOAP_RESPONSE);
			// On failure the grid keeps its current rows; in both cases the pull spinner is
			// stopped.
			if (response.success) {
				img_url = blinkPhotobase.GetImageListbyNumber(userNumber);
				if (img_url.size() > 0) {
					blinkDetailAdapter.GetListItemAll(img_url);
					blinkDetailAdapter.notifyDataSetChanged();
				} else {
					TextView tv = new TextView(ViewSbBlinkActivity.this);
					tv.setGravity(Gravity.CENTER);
					tv.setText("没有新照片");

					mPullRefreshGridView.setEmptyView(tv);
				}
			}
			mPullRefreshGridView.onRefreshComplete();
		}
	};

	private boolean network_is_on() {
		// 用sharedpreference存3g的开关，然后在每次要使用网络的地方都进行判断
		if (enable_3g) {
			// With enable_3g set, either Wi-Fi or mobile data counts as connected; otherwise only
			// Wi-Fi does. The result is also kept in is_conn.
			is_conn = (new GetWifiState().isWifiConnected(this) || new Get3GState()
					.checkNetworkInfo(this));
		} else {
			is_conn = new GetWifiState().isWifiConnected(this);
		}
		return is_conn;
	}

	private void readPreference() {
		sharedPreferences = this.getSharedPreferences(SETTING_PREF,
				Context.MODE_PRIVATE);
		myNumber = sharedPreferences.getString(myNumberKey, "");
		myName = sharedPreferences.getString(myNicknameKey, "");
		androidId = sharedPreferences.getString(androidIdKey, "");
		enable_3g = sharedPreferences.getBoolean(enable3gKey, true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Only the first back event finishes the activity. Other keys return false without
		// reaching the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			flag = true;
		}
		return flag;
	}
}
