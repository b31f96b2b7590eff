/*
 * Shows the user's photos in a pull-to-refresh grid that is always filled from the local
 * NetworkPhotoBase store, while background workers fetch new data and report back through
 * myHandler on the main thread. onCreate reads saved settings, starts a number lookup when the
 * stored number is empty, and wires the grid, adapter and buttons. Every onResume reloads the grid
 * from the store and, if a connection was found, starts a GetMyPhotos refresh; its reply makes
 * SetView read the store again. onResume also shows the notices passed in the intent once, or
 * otherwise starts ShowDownloadHistoryView, which onPause and onDestroy cancel if it is still
 * running.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.MobilePhotokx.adapter.NewestDetailAdapter;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.controltool.PullToRefreshBase;
import com.example.MobilePhotokx.controltool.PullToRefreshBase.OnRefreshListener2;
import com.example.MobilePhotokx.controltool.PullToRefreshGridView;
import com.example.MobilePhotokx.database.NetworkPhotoBase;
import com.example.MobilePhotokx.soaptool.GetBsqNumber;
import com.example.MobilePhotokx.soaptool.GetMyFriend;
import com.example.MobilePhotokx.soaptool.GetMyPhotos;
import com.example.MobilePhotokx.tools.GetAndroidId;
import com.example.MobilePhotokx.tools.Logger;
import com.example.MobilePhotokx.webtool.Get3GState;
import com.example.MobilePhotokx.webtool.GetWifiState;

import java.util.ArrayList;
import java.util.HashMap;

public class GetMyPhotoActivity extends Activity implements OnScrollListener,
		OnClickListener {

	private TextView tv;
	private EditText reply_box;
	private Button btn_back, btn_more, btn_reply;
	private LinearLayout toolbar;
	private String myNumber, nickname, androidId;
	private NetworkPhotoBase networkPhotoBase;
	private GetBsqNumber getBsqNumber;
	private GetMyPhotos getMyPhotos;

	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private String SETTING_PREF = "Setting_Pref", myNumberKey = "my_number",
			myNicknameKey = "my_nickname", myMoneyKey = "my_money", androidIdKey = "my_androidId",
			enable3gKey = "enable3G", set_flow = "enable_flow",
			set_blink = "enable_blink";
	/**
	 * is_conn is set by network_is_on and read by InitialView, so a resume uses the result of the
	 * latest check rather than testing the network again.
	 */
	private boolean enable_3g, is_conn;
	private boolean enable_flow, enable_blink;

	private PullToRefreshGridView mPullRefreshGridView;
	private GridView gridView;
	private NewestDetailAdapter newestDetailAdapter;
	private ArrayList<HashMap<String, Object>> img_url;
	/**
	 * Starts empty so InitialView's size check works when the intent carries no notice list.
	 */
	private ArrayList<HashMap<String, String>> notice_list = new ArrayList<HashMap<String, String>>();
	/**
	 * action_type is written before each request, but the handler decides the case from the
	 * message contents instead.
	 */
	private int action_type = 0, ACTION_GET_IMG = 0, ACTION_GET_NUM = 1;

	private ShowDownloadHistoryView showDldhView;

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			// Branches on the message itself: only GetMyPhotos sends "img_list", so a number reply
			// stays a number reply when a photo refresh starts meanwhile. Case 0 is ACTION_GET_IMG
			// and case 1 is ACTION_GET_NUM.
			switch (b.containsKey("img_list") ? ACTION_GET_IMG : ACTION_GET_NUM) {
			case 0:
				SetView();
				mPullRefreshGridView.onRefreshComplete();
				if (is_manual)
					UIToast.showToast(GetMyPhotoActivity.this, "刷新成功");
				break;
			case 1:
				// Both values are saved at once so later starts can read the number back in
				// readPreference.
				myNumber = (String) b.get("Number");
				nickname = (String) b.get("NickName");
				editor = sharedPreferences.edit();
				editor.putString(myNumberKey, myNumber);
				editor.putString(myNicknameKey, nickname);
				editor.commit();
				// The friend request needs androidId, which readPreference has already set before
				// any lookup starts.
				new GetMyFriend(GetMyPhotoActivity.this, androidId).start();
				break;
			}
		}
	};
	/**
	 * True only for a pull-down refresh, so the success toast appears only after a refresh the
	 * user asked for; InitialView sets it back to false.
	 */
	private boolean is_manual = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_photo_layout);
		Bundle extraBundle = this.getIntent().getExtras();
		if (!extraBundle.isEmpty()) {
			notice_list = (ArrayList<HashMap<String, String>>) extraBundle
					.get("notice_list");
		}
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_more = (Button) findViewById(R.id.btn_more);
		toolbar = (LinearLayout) findViewById(R.id.toolbar);
		reply_box = (EditText) findViewById(R.id.reply_box);
		btn_reply = (Button) findViewById(R.id.btn_reply);
		toolbar.setVisibility(View.GONE);

		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.newest_list);
		// The wrapper only adds the pull gesture, and the adapter and scroll listener are attached
		// to the inner GridView.
		gridView = mPullRefreshGridView.getRefreshableView();
		// Must run before the adapter is built, because the adapter takes androidId and myNumber
		// as they are at this moment.
		readPreference();
		is_conn = network_is_on();
		btn_back.setOnClickListener(this);
		btn_more.setOnClickListener(this);
		findViewById(R.id.flow_bar).setOnClickListener(this);
		findViewById(R.id.blink_bar).setOnClickListener(this);
		if (enable_blink)
			findViewById(R.id.blink_bar).setVisibility(View.VISIBLE);
		newestDetailAdapter = new NewestDetailAdapter(this, this, gridView,
				androidId, myNumber, is_conn, toolbar, reply_box, btn_reply);
		gridView.setAdapter(newestDetailAdapter);
		networkPhotoBase = new NetworkPhotoBase(this);
		gridView.setOnScrollListener(this);
		// Fills the grid with stored photos at once, before any network reply comes in.
		SetView();
		mPullRefreshGridView
				.setOnRefreshListener(new OnRefreshListener2<GridView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// Checks the network again on every pull, so turning Wi-Fi on after launch
						// lets a pull-down refresh work.
						if (network_is_on()) {
							is_manual = true;
							RefreshList();
						} else {
							// The refresh must be ended here as well, or the pull indicator stays
							// on screen when no request is sent.
							mPullRefreshGridView.onRefreshComplete();
							UIToast.showToast(GetMyPhotoActivity.this, "网络不给力");
						}

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {

					}
				});

	}

	@Override
	protected void onResume() {
		super.onResume();
		SetView();
		InitialView();
	}

	private void SetView() {
		img_url = networkPhotoBase.GetAllImageList();
		if (img_url.size() >= 0) {
			newestDetailAdapter.GetListItemAll(img_url);
			newestDetailAdapter.notifyDataSetChanged();
			mPullRefreshGridView.removeView(tv);
		}
		if (img_url.size() == 0) {
			// The placeholder is built once and set again as the grid's empty view, since
			// removeView above takes it out of the layout.
			if (tv == null) {
				tv = new TextView(this);
				tv.setGravity(Gravity.CENTER);
				tv.setText("没有新照片");
				// The button stays disabled while the list is empty, as there is nothing more to
				// open.
				btn_more.setEnabled(false);
			}
			mPullRefreshGridView.setEmptyView(tv);
		} else {
			// Turns the button back on after RefreshList disabled it, once the store holds at
			// least one photo.
			btn_more.setEnabled(true);
		}
	}

	private void InitialView() {
		if (is_conn) {
			is_manual = false;
			RefreshList();
		}
		if (notice_list.size() > 0) {
			NoticeDisplayActivity noticeDisplayActivity = new NoticeDisplayActivity(
					this, notice_list);
			noticeDisplayActivity.show();
			// Emptying the list means the passed notices are shown only once; later resumes fall
			// through to UpdateNoticeList.
			notice_list = new ArrayList<HashMap<String, String>>();
		} else {
			// 通知显示框
			UpdateNoticeList();
		}
	}

	private void RefreshList() {
		action_type = ACTION_GET_IMG;
		getMyPhotos = new GetMyPhotos(this, myNumber, androidId, myHandler);
		getMyPhotos.start(); // 获取照片
		// Disabled until the handler's reply reaches SetView, which enables it again when photos
		// exist.
		btn_more.setEnabled(false);
	}

	private boolean network_is_on() {
		GetWifiState WiFi = new GetWifiState();
		// With 3G allowed, either Wi-Fi or mobile data counts as a connection; otherwise only
		// Wi-Fi does. The setting is on by default.
		if (enable_3g) {
			is_conn = WiFi.isWifiConnected(this)
					|| new Get3GState().checkNetworkInfo(this);
		} else {
			is_conn = WiFi.isWifiConnected(this);
		}
		return is_conn;
	}

	private void readPreference() {// 读取本地用户信息
		sharedPreferences = getSharedPreferences(SETTING_PREF, MODE_PRIVATE);
		myNumber = sharedPreferences.getString(myNumberKey, "");
		androidId = sharedPreferences.getString(androidIdKey, "");
		enable_3g = sharedPreferences.getBoolean(enable3gKey, true);
		enable_flow = sharedPreferences.getBoolean(set_flow, true);
		enable_blink = sharedPreferences.getBoolean(set_blink, false);
		// The device id is created once and saved, so later launches reuse the same value.
		if ("".equals(androidId)) {
			androidId = new GetAndroidId(this).getDeviceId();
			editor = sharedPreferences.edit();
			editor.putString(androidIdKey, androidId);
			editor.commit();
		}
		// nickname is not read from preferences here, so on this path only an empty stored number
		// starts the lookup.
		if ("".equals(myNumber) || "".equals(nickname)) {
			action_type = ACTION_GET_NUM;
			getBsqNumber = new GetBsqNumber(androidId, myHandler);
			getBsqNumber.start();
		}
	}

	private void UpdateNoticeList() {
		showDldhView = new ShowDownloadHistoryView(this, myNumber, androidId);
		// The task reference is kept so onPause and onDestroy can cancel it.
		showDldhView.execute(new Integer[] { 20 });
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_more:
			Logger.e("click", "get more");
			Intent j = new Intent(this, ReceiveActivity.class);
			j.putExtra("first_open", true);
			startActivity(j);
			break;
		case R.id.blink_bar:
			Intent blink_intent = new Intent(this, ViewBlinkActivity.class);
			startActivity(blink_intent);
			break;
		case R.id.flow_bar:
			Intent flow_intent = new Intent(this,
					ViewFlowPhotoActivity.class);
			startActivity(flow_intent);
			break;
		}

	}

	@Override
	protected void onDestroy() {
		if (showDldhView != null) {
			// 如果正在下载历史，则取消下载任务
			Logger.e("destory", "cancel get download history task");
			// cancel(true) may interrupt the task's worker thread; a finished task is left alone.
			if (showDldhView.getStatus() != AsyncTask.Status.FINISHED) {
				showDldhView.cancel(true);
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (showDldhView != null) {
			// 如果正在下载历史，则取消下载任务
			Logger.e("destory", "cancel get download history task");
			if (showDldhView.getStatus() != AsyncTask.Status.FINISHED) {
				showDldhView.cancel(true);
			}
		}
		// removeCallbacks drops only those objects that were posted to myHandler as Runnables; it
		// does not stop a thread already started.
		if (getBsqNumber != null)
			myHandler.removeCallbacks(getBsqNumber);
		if (getMyPhotos != null)
			myHandler.removeCallbacks(getMyPhotos);
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on the first press and ignores key repeats, so holding Back does not repeat the
		// action.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}
		// Returning false reports every key, Back included, as not consumed.
		return false;
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		// When scrolling stops, the reply toolbar given to the adapter is closed and the keyboard
		// hidden, so an open reply box does not stay over a list that has moved.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			if (toolbar.isShown()) {
				toolbar.setVisibility(View.GONE);
				reply_box.clearFocus();
				InputMethodManager imm = (InputMethodManager) this
						.getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);
			}
		}

	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
}
