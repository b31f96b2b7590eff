/*
 * Shows the hottest shared photos in a pull-to-refresh grid. The grid is filled from the local
 * FlowHottestPhotobase and refreshed by starting a GetHottestFlowPhoto fetch, whose handler
 * reloads the grid from the database. The adapter calls back through ToolbarCallback to open a
 * reply box or an action sheet for one item. The activity remembers that item in lastId or
 * currentIndex, and the reply, save and delete buttons act on it later. Scrolling closes both
 * panels.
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
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.example.MobilePhotokx.adapter.FlowHottestDetailAdapter;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.controltool.PullToRefreshBase;
import com.example.MobilePhotokx.controltool.PullToRefreshGridView;
import com.example.MobilePhotokx.database.FlowHottestPhotobase;
import com.example.MobilePhotokx.soaptool.AddFlowCommend;
import com.example.MobilePhotokx.soaptool.DownloadFlowPhoto;
import com.example.MobilePhotokx.soaptool.GetHottestFlowPhoto;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.tools.FormatterTime;
import com.example.MobilePhotokx.webtool.Get3GState;
import com.example.MobilePhotokx.webtool.GetWifiState;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewHottestFlowsActivity extends Activity implements
		AbsListView.OnScrollListener, View.OnClickListener {

	/**
	 * Lets the adapter reach back into the activity: showTextBox opens the reply box for a photo
	 * id and its sender, and showActionSheet opens the save sheet for a grid position.
	 */
	public interface ToolbarCallback {
		public void showTextBox(String currentID, String senderNumber);

		public void showActionSheet(int currentIndex);
	}

	private Context mContext;
	private PullToRefreshGridView mPullRefreshGridView;
	private GridView gridView;
	private Button btn_back, btn_save, btn_delete, btn_cancel, btn_reply;
	private LinearLayout toolbar, actionSheet_panel;
	private EditText reply_box;
	private TextView tv;

	private boolean enable_3g;
	private String SETTING_PREF = "Setting_Pref";
	private String myNumberKey = "my_number";
	private String myNicknameKey = "my_nickname";
	private String androidIdKey = "my_androidId";
	private String enable3gKey = "enable3G";

	private GetHottestFlowPhoto getHottestFlowPhoto;
	private FlowHottestDetailAdapter flowDetailAdapter;
	private FlowHottestPhotobase flowHottestPhotobase;

	private SharedPreferences sharedPreferences;
	private String myNumber, myName, androidId;
	/**
	 * Holds the last result of network_is_on. onResume reads it without checking again, so it
	 * reflects the check made in onCreate or the latest pull-down.
	 */
	private boolean is_conn;
	private SharedPreferences.Editor editor;

	/**
	 * Grid position picked through the action sheet, read by SavePicture and DeletePicture. It is
	 * -1 until showActionSheetPanel sets it.
	 */
	private int currentIndex;
	/**
	 * Id of the photo the reply box was last opened for. AddFlowCommend sends the reply against
	 * it, and ReplyMessage clears the draft only when it changes.
	 */
	private String lastId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hottest_photo_layout);

		mContext = this;
		currentIndex = -1;
		// Preferences must be read before network_is_on, which depends on enable_3g, and before
		// the adapter is built with myNumber and androidId.
		readPreference();
		is_conn = network_is_on();

		flowHottestPhotobase = new FlowHottestPhotobase(this);

		mPullRefreshGridView = (PullToRefreshGridView) this
				.findViewById(R.id.flow_list);
		gridView = mPullRefreshGridView.getRefreshableView();
		btn_back = (Button) findViewById(R.id.btn_back);
		toolbar = (LinearLayout) findViewById(R.id.reply_panel);
		reply_box = (EditText) findViewById(R.id.reply_box);
		btn_reply = (Button) findViewById(R.id.btn_reply);
		actionSheet_panel = (LinearLayout) findViewById(R.id.action_button_panel);
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_delete = (Button) findViewById(R.id.btn_delete);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);

		// The reply toolbar starts hidden, and so does the delete button; nothing in this class
		// makes the delete button visible again.
		toolbar.setVisibility(View.GONE);
		btn_delete.setVisibility(View.GONE);

		ToolbarCallback callback = new ToolbarCallback() {
			public void showTextBox(String curID, String sender) {
				ReplyMessage(curID, sender);
			}

			public void showActionSheet(int curIndex) {
				showActionSheetPanel(curIndex);
			}
		};

		flowDetailAdapter = new FlowHottestDetailAdapter(ViewHottestFlowsActivity.this,
				myNumber, androidId, callback);
		gridView.setAdapter(flowDetailAdapter);
		gridView.setOnScrollListener(this);

		mPullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// Connectivity is checked again on each pull. Without a connection the
						// spinner is stopped at once, so the grid does not stay in its refreshing
						// state.
						if (network_is_on()) {
							RefreshList();
						} else {
							mPullRefreshGridView.onRefreshComplete();
							Toast toast = InfoToast.makeText(ViewHottestFlowsActivity.this,
									"网络不给力", Gravity.CENTER, Toast.LENGTH_SHORT);
							toast.show();
						}
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
					}
				});

		btn_back.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		btn_delete.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		btn_reply.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_save:
			SavePicture();
			// The sheet slides out right after the download starts; the result arrives later as a
			// toast from SavePicture's handler.
			actionSheet_panel
					.setAnimation(AnimationUtils.loadAnimation(this,
							R.anim.slide_out_to_bottom));
			actionSheet_panel.setVisibility(View.INVISIBLE);
			break;
		case R.id.btn_delete:
			DeletePicture();
			actionSheet_panel
			.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.slide_out_to_bottom));
			actionSheet_panel.setVisibility(View.INVISIBLE);			
			break;
		case R.id.btn_cancel:
			actionSheet_panel
					.setAnimation(AnimationUtils.loadAnimation(this,
							R.anim.slide_out_to_bottom));
			actionSheet_panel.setVisibility(View.INVISIBLE);
			break;
		case R.id.btn_reply:
			String message = reply_box.getText().toString();
			// Empty text is rejected with a toast. Otherwise the reply is sent by AddFlowCommend,
			// whose handler reads the GetResponse stored under SOAP_RESPONSE and clears the box
			// only on success, so a failed reply keeps its text.
			if (message.length() > 0) {
				Handler myhandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Bundle b = msg.getData();
						GetResponse response = (GetResponse) b
								.get(AppConstants.SOAP_RESPONSE);
						if (response.success) {
							// 判断是否添加成功
							reply_box.setText("");
							Toast toast = InfoToast.makeText(mContext, "发送成功",
									Gravity.CENTER, Toast.LENGTH_LONG);
							toast.show();
						} else {
							Toast toast = InfoToast.makeText(mContext, "发送失败",
									Gravity.CENTER, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				};
				AddFlowCommend addcomandthread = new AddFlowCommend(myNumber,
						lastId, message, myhandler);
				addcomandthread.start();
				// The toolbar is hidden and the keyboard dismissed right away, without waiting for
				// the send result.
				toolbar.setVisibility(View.GONE);
				reply_box.clearFocus();
				InputMethodManager inputManager = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(reply_box.getWindowToken(),
						0);
			} else {
				Toast toast = InfoToast.makeText(mContext, "输入不能为空",
						Gravity.CENTER, Toast.LENGTH_LONG);
				toast.show();
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The grid is filled from the database first, so cached photos show before the network
		// fetch finishes.
		SetView();
		if (is_conn) {
			mPullRefreshGridView.setRefreshing();
			RefreshList();
		}
	}

	private void SetView() {
		ArrayList<HashMap<String, String>> img_url = flowHottestPhotobase
				.GetAllImageList();

		// A size is never below zero, so this branch runs on every call: it hands the full list to
		// the adapter and removes any placeholder.
		if (img_url.size() >= 0) {
			flowDetailAdapter.setListItemAll(img_url);
			flowDetailAdapter.notifyDataSetChanged();
			mPullRefreshGridView.setEmptyView(null);
		}

		// The placeholder view is set again each time the list comes back empty, since
		// setEmptyView(null) above has taken the last one away.
		if (img_url.size() == 0) {
			tv = new TextView(this);
			tv.setGravity(Gravity.CENTER);
			tv.setText("没有新照片");

			mPullRefreshGridView.setEmptyView(tv);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// removeCallbacks only drops posts of getHottestFlowPhoto still queued on handler_flow.
		// The step is skipped when no refresh has been started yet.
		if (getHottestFlowPhoto != null) {
			handler_flow.removeCallbacks(getHottestFlowPhoto);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("activity", "result for finish" + requestCode);
		switch (requestCode) {
		// A result for request code 0 triggers a network refresh whatever the result code is.
		case 0:
			RefreshList();
			break;
		}
	}

	private void RefreshList() {
		// Each refresh builds a new fetch object, and the field keeps only the latest one for
		// onPause.
		getHottestFlowPhoto = new GetHottestFlowPhoto(
				ViewHottestFlowsActivity.this, myNumber, handler_flow);
		getHottestFlowPhoto.start();
	}

	private Handler handler_flow = new Handler() {
		// The message content is ignored: the grid is reloaded from the database and the pull
		// spinner stopped whatever the fetch reported.
		public void handleMessage(Message msg) {
			SetView();
			mPullRefreshGridView.onRefreshComplete();
		}
	};

	private boolean network_is_on() {
		// 用sharedpreference存3g的开关，然后在每次要使用网络的地方都进行判断
		if (enable_3g) {
			is_conn = (new GetWifiState().isWifiConnected(this) || new Get3GState()
					.checkNetworkInfo(this));
		} else {
			is_conn = new GetWifiState().isWifiConnected(this);
		}
		return is_conn;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Both the idle and the touch-scroll states close the reply toolbar, fading it out and
		// hiding the keyboard, and slide out the action sheet. The fling state changes nothing.
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			if (toolbar.isShown()) {
				toolbar.setVisibility(View.INVISIBLE);
				YoYo.with(Techniques.FadeOut).duration(500).playOn(toolbar);
				reply_box.clearFocus();
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(
						reply_box.getWindowToken(), 0);
			}
			if (actionSheet_panel.isShown()) {
				actionSheet_panel
						.setAnimation(AnimationUtils.loadAnimation(this,
								R.anim.slide_out_to_bottom));
				actionSheet_panel.setVisibility(View.INVISIBLE);
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			if (toolbar.isShown()) {
				YoYo.with(Techniques.FadeOut).duration(500).playOn(toolbar);
				toolbar.setVisibility(View.INVISIBLE);
				reply_box.clearFocus();
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(
						reply_box.getWindowToken(), 0);
			}
			if (actionSheet_panel.isShown()) {
				actionSheet_panel
						.setAnimation(AnimationUtils.loadAnimation(this,
								R.anim.slide_out_to_bottom));
				actionSheet_panel.setVisibility(View.INVISIBLE);
			}
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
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
		// Only the first back event finishes the activity. Held-key repeats and other keys return
		// false without reaching the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			flag = true;
		}
		return flag;
	}

	private void ReplyMessage(String currentId, String sender) {
		toolbar.setVisibility(View.VISIBLE);
		reply_box.requestFocus();
		// Reopening the box for the same photo keeps the draft. A different id clears the text and
		// becomes lastId, which the send button uses.
		if (!currentId.equals(lastId)) {
			reply_box.setText("");
			lastId = currentId;
		}
		String senderNumber = sender;
		// An empty sender is shown in the hint with the anonymous label 佚名; sender must not be
		// null.
		if (senderNumber.equals("")) {
			senderNumber = "佚名";
		}
		reply_box.setHint("回复 " + FormatterTime.StringFormatter(senderNumber) + ":");

		InputMethodManager inputManager = (InputMethodManager) reply_box
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(reply_box, 0);
	}

	private void showActionSheetPanel(int curIndex){
		// The slide-in runs only when the sheet is not already shown, but the index is updated on
		// every call, so a second tap points save at the new item.
		if (actionSheet_panel.isShown()==false) {
			actionSheet_panel.setVisibility(View.VISIBLE);
			YoYo.with(Techniques.SlideInUp).duration(500).playOn(actionSheet_panel);
		}
		currentIndex = curIndex;
	}
	
	private void DeletePicture(){
		flowDetailAdapter.deleteItem(currentIndex);
	}
	
	private void SavePicture() {
		// The item must hold pic_url and sender. DownloadFlowPhoto is given the content resolver
		// so it can store the picture.
		HashMap<String,String> tmp = flowDetailAdapter.getItem(currentIndex);
		String picUrl = tmp.get("pic_url").toString();
		String sender = tmp.get("sender").toString();
		
		Handler handler_download = new Handler() {
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				int res = b.getInt("success");
				// Codes 1 and 0 both show the saved message, as a short and a long toast; -1 shows
				// the server-error message, and any other code shows nothing.
				switch (res) {
				case 1:
					Toast toast = InfoToast.makeText(mContext, "已保存到本地",
							Gravity.CENTER, Toast.LENGTH_SHORT);
					toast.show();
					break;
				case 0:
					Toast toast0 = InfoToast.makeText(mContext, "已保存到本地",
							Gravity.CENTER, Toast.LENGTH_LONG);
					toast0.show();
					break;
				case -1:
					Toast toast1 = InfoToast.makeText(mContext, "服务器工作异常",
							Gravity.CENTER, Toast.LENGTH_LONG);
					toast1.show();
					break;
				}
			}
		};
		DownloadFlowPhoto downloadFlowPhoto = new DownloadFlowPhoto(sender,
				picUrl, mContext.getContentResolver(), handler_download);
		downloadFlowPhoto.start();
	}

}
