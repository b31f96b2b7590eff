/*
 * Runs the main photo feed: a pull-to-refresh grid showing the user's own photos first, then a
 * paged flow of shared photos, both rebuilt from two local databases. Background workers fetch
 * from the server and report back through the shared handler, whose messages re-read the databases
 * and rebind the adapter, so the grid always renders local storage rather than the raw replies.
 * Paging state (current page, totals, loading and end flags) is shared by the refresh listener,
 * the scroll listener and that handler. Item taps return through the Callback interface and open
 * detail screens, and their results trigger a refresh of the list they touched.
 */
package com.example.MobilePhotokx;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.example.MobilePhotokx.adapter.MainItemAdapter;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.controltool.MarqueueTextView;
import com.example.MobilePhotokx.controltool.PullToRefreshBase;
import com.example.MobilePhotokx.controltool.PullToRefreshGridView;
import com.example.MobilePhotokx.database.FlowPhotobase;
import com.example.MobilePhotokx.database.NetworkPhotoBase;
import com.example.MobilePhotokx.soaptool.DeleteFlowPicbyID;
import com.example.MobilePhotokx.soaptool.DeletePictureOrDownload;
import com.example.MobilePhotokx.soaptool.DownloadBannerImage;
import com.example.MobilePhotokx.soaptool.DownloadFlowPhoto;
import com.example.MobilePhotokx.soaptool.GetMyFlowList;
import com.example.MobilePhotokx.soaptool.GetMyPhotos;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.tools.Logger;
import com.example.MobilePhotokx.update.DownloadDialog;
import com.example.MobilePhotokx.webtool.Get3GState;
import com.example.MobilePhotokx.webtool.GetWifiState;
import com.example.MobilePhotokx.webtool.SetListener;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener {

	private String TAG = MainActivity.class.getSimpleName();
	private Button btn_set, btn_hot, btn_reward, btn_reply, btn_save, btn_delete, btn_cancel;
	private PullToRefreshGridView myListView;
	private EditText reply_box;
	private LinearLayout toolbar, actionSheet_panel, btn_select;
	private RelativeLayout sub_header;
	private MarqueueTextView subtitleView;
	private Context mContext;

	private NetworkPhotoBase networkPhotoBase;
	private FlowPhotobase flowPhotobase;
	private GetMyPhotos getMyPhotos;
	private GetMyFlowList getMyFlowList;
	private MainItemAdapter mainItemAdapter;
	private SharedPreferences sharedPreferences;

	private SharedPreferences.Editor editor;

	private boolean is_conn = false, is_update;
	private YoYo.YoYoString rope;
	/**
	 * Request code for the system image picker; onActivityResult matches it as the literal case 1.
	 */
	private int PIC_REQUEST = 1;
	
	/**
	 * Private preferences file read by readPreference; the announce-date key stores the publish
	 * date of the last banner already shown.
	 */
	private String SETTING_PREF = "Setting_Pref";
	private String myNumberKey = "my_number";
	private String myNicknameKey = "my_nickname";
	private String myMoneyKey = "my_money";
	private String androidIdKey = "my_androidId";
	private String enable3gKey = "enable3G";
	private String set_multi = "Multi_select";
	private String set_device = "type";
	private String set_flow = "enable_flow";
	private String set_Announce_date = "annonce_date_main";

	private boolean enable_3g;
	private boolean multi_select;
	private int device;

	/**
	 * Filled by readPreference and passed to the adapter and every server worker, so it must be
	 * loaded before the adapter is built; empty string when nothing is stored.
	 */
	private String number = "", nickname = "", money = "", androidId;
	/**
	 * currentPageIndex is the last flow page fetched. flowTotalLength starts at pageSize until a
	 * fetch reports total_length. myTotalLength counts the personal photo rows that sit before the
	 * flow rows in the grid.
	 */
	private int currentPageIndex = 1, pageSize = 20, myTotalLength = 0, flowTotalLength = pageSize;
	private int screenWidth;
	private String subtitle_str = "", s_ver, des, apkUrl;
	/**
	 * Set when the local flow list reaches flowTotalLength; while true, pull-up only shows a
	 * toast, and only a pull-down clears it.
	 */
	private boolean isEnd = false;

	/**
	 * Notices passed in by the launching intent; InitalizeInformation shows them once and then
	 * swaps in an empty list.
	 */
	private ArrayList<HashMap<String, String>> notice_list = new ArrayList<HashMap<String, String>>();

	/**
	 * Registered only between onResume and onPause, so banner broadcasts arriving while the screen
	 * is hidden are dropped.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.e(TAG, intent.getAction());
			String action = intent.getAction();

			if (ACTION.boardcast_subtitle.equals(action)) {
				final String pDate = intent.getStringExtra("publishDate");
				String lastDate = sharedPreferences.getString(set_Announce_date, "");
				boolean showbanner = intent.getBooleanExtra("showImgBanner", false);

				// A banner shows at most once per publish date. The date is stored only after the
				// image has downloaded and the dialog opened, so a failed download leaves the same
				// date eligible on the next broadcast.
				if (!lastDate.equals(pDate)) {
					if (showbanner) {
						String bannerImageUrl = intent.getStringExtra("bannerImage");
						final String rounterUrl = intent.getStringExtra("bannerUrl");

						// Built inside onReceive, which runs on the main thread, so the download
						// worker's reply is handled on the UI thread where the dialog can be
						// shown.
						final Handler handler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								Bundle bundle;
								String path;

								switch (msg.what) {
								case 1:
									bundle = msg.getData();
									path = bundle.getString("path");
									BannerDialog bannerDialog = new BannerDialog(MainActivity.this, path, rounterUrl);
									bannerDialog.showDialog();
									editor.putString(set_Announce_date, pDate);
									editor.commit();
									break;
								default:
									break;
								}
							}
						};

						DownloadBannerImage downloadBannerImage = new DownloadBannerImage(bannerImageUrl, handler);
						downloadBannerImage.start();
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainview);
		mContext = this;

		// Launch extras carry the subtitle, notices and update details; without extras the field
		// defaults stay (empty subtitle, empty notices, no update).
		Bundle extraBundle = this.getIntent().getExtras();
		if (extraBundle != null && !extraBundle.isEmpty()) {
			subtitle_str = extraBundle.getString("subtitle");
			notice_list = (ArrayList<HashMap<String, String>>) extraBundle.get("notice_list");
			is_update = extraBundle.getBoolean("is_update");
			s_ver = extraBundle.getString("VersionName");
			des = extraBundle.getString("description");
			apkUrl = extraBundle.getString("downUrl");
		}

		// Pixel width later used to decide whether the subtitle must scroll and to size the
		// settings dialog.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();

		// Must run before the adapter is created, because the adapter is given androidId and
		// number.
		readPreference();
		networkPhotoBase = new NetworkPhotoBase(this);
		flowPhotobase = new FlowPhotobase(this);

		btn_set = (Button) this.findViewById(R.id.btn_set);
		btn_reward = (Button) this.findViewById(R.id.btn_reward);
		subtitleView = (MarqueueTextView) this.findViewById(R.id.subtitle);

		myListView = (PullToRefreshGridView) this.findViewById(R.id.mainList);
		sub_header = (RelativeLayout) this.findViewById(R.id.sub_header);

		btn_hot = (Button) this.findViewById(R.id.btn_hot);
		btn_select = (LinearLayout) this.findViewById(R.id.button_select);

		toolbar = (LinearLayout) this.findViewById(R.id.reply_panel);
		reply_box = (EditText) this.findViewById(R.id.reply_box);
		btn_reply = (Button) this.findViewById(R.id.btn_reply);

		// The reply panel starts hidden; the adapter receives it and the scroll listener hides it
		// again.
		toolbar.setVisibility(View.GONE);

		actionSheet_panel = (LinearLayout) this.findViewById(R.id.action_button_panel);
		btn_save = (Button) this.findViewById(R.id.btn_save);
		btn_delete = (Button) this.findViewById(R.id.btn_delete);
		btn_cancel = (Button) this.findViewById(R.id.btn_cancel);

		// Handlers the adapter calls on item taps; each opens a screen for result so the matching
		// list can be refreshed on return.
		Callback callback = new Callback() {
			
			@Override
			public void reloadList(int position) {
				int itemType = mainItemAdapter.getItemViewType(position);
				String pic_id, sender, sender_number,thu_path;

				Intent intent = new Intent();
				HashMap<String, Object> item = (HashMap<String, Object>) mainItemAdapter.getItem(position);
				
				// View type 1 rows come from the personal photo table and use
				// id/fromNumber/fromUser keys; all other rows are flow rows keyed
				// pic_id/sender_number/sender.
				if (itemType == 1) {
					pic_id = (String) item.get("id");
					thu_path = (String) item.get("pic_url");
					sender_number = (String) item.get("fromNumber");
					sender = (String) item.get("fromUser");
					intent.putExtra("from_flow", false);
				} else {
					pic_id = (String) item.get("pic_id");
					thu_path = (String) item.get("pic_url");
					sender_number = (String) item.get("sender_number");
					sender = (String) item.get("sender");
					// An empty sender name on a flow row is replaced by a fixed anonymous label
					// before it is shown.
					if(sender.equals("")){
						sender="佚名";
					}
					intent.putExtra("from_flow", true);
				}

				intent.setClass(mContext, ViewWebPictureActivity.class);
				intent.putExtra("url",thu_path);
				intent.putExtra("sender", sender);
				intent.putExtra("sender_number", sender_number);
				intent.putExtra("id",pic_id);
				intent.putExtra("from_top", false);
				// Request code 210: if the viewer reports a deletion, onActivityResult refreshes
				// whichever list opType names.
				startActivityForResult(intent, 210);
			}
			
			@Override
			public void openSbFlows(String sender_number, String user_name, String followed) {
				
				Intent intent_flow = new Intent(mContext, ViewSbFlowsActivity.class);
				intent_flow.putExtra("number", sender_number);
				intent_flow.putExtra("name", user_name);
				
				if ("1".equals(followed)) {
					intent_flow.putExtra("followed", true);
				} else {
					intent_flow.putExtra("followed", false);
				}

				// Records that the flow list must be rebuilt when request 220 returns.
				opType = 1;
				startActivityForResult(intent_flow, 220);
				
			}
			
			@Override
			public void openSbPhotoPage(HashMap<String, Object> hashMap, String myNumber,String machine_id) {
				// 0 means the personal photo list is refetched when request 220 returns.
				opType = 0;
				Intent intent;
				// A null map opens the receive screen instead of a user's profile page.
				if (hashMap != null) {

					final String user_name = hashMap.get("user_name").toString();
					String user_number = hashMap.get("user_number").toString();
					String is_friend = hashMap.get("is_friend").toString();
					String user_remark = hashMap.get("user_remark").toString();
					intent = new Intent(mContext, ImportDetailActivity.class);
					intent.putExtra("name", user_name);
					intent.putExtra("number", user_number);
					intent.putExtra("user_remark", user_remark);
					intent.putExtra("is_friend", is_friend);
					intent.putExtra("machine_id", machine_id);
					intent.putExtra("bsq_number", myNumber);
					intent.putExtra("is_conn", true);
					startActivityForResult(intent, 220);

				} else {
					intent = new Intent(mContext, ReceiveActivity.class);
					intent.putExtra("first_open", true);
					startActivityForResult(intent, 220);
				}
			}
		};

		mainItemAdapter = new MainItemAdapter(actionSheet_panel, this, androidId, number, toolbar, reply_box, btn_reply,callback);

		myListView.setAdapter(mainItemAdapter);

		btn_set.setOnClickListener(this);
		btn_reward.setOnClickListener(this);
		// BOTH enables pull-down (full refresh of personal photos) and pull-up (next flow page).
		myListView.setMode(PullToRefreshBase.Mode.BOTH);
		myListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// A full refresh restarts paging, so the end-of-list flag is cleared before
				// fetching.
				isEnd = false;
				RefreshList(0);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				if (isEnd) {
					UIToast.showToast(MainActivity.this, "已经最后一页");
					myListView.onRefreshComplete();
				} else if (!isLoading) {
					isLoading = true;
					LoadMore();
				}
			}
		});

		myListView.setOnScrollListener(this);
		btn_hot.setOnClickListener(this);
		btn_select.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		btn_delete.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		
		// Shows the cached database rows at once, before any network check.
		InitialListView();

		Runnable runnable = new Runnable() {

			@Override
			public void run() {

				is_conn = GetIsConn();

				if (is_conn) {
					InitalizeInformation();
					// 下载列表
					RefreshList(0);
				}
			}
		};
		// Deferred 50 ms on the main looper; when offline, no dialogs are shown and no fetch
		// starts, so only cached rows remain.
		handler.postDelayed(runnable, 50);

		// Started once here and stopped in onPause; onResume does not start it again.
		Intent intent = new Intent(this, GetBannerService.class);
		this.startService(intent);

	}

	/**
	 * Subscribes the banner receiver to subtitle broadcasts; every call must be matched by
	 * unRegisterReceiver in onPause.
	 */
	private void registerReceiver(Activity activity) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION.boardcast_subtitle);
		registerReceiver(receiver, filter);
	}

	private void unRegisterReceiver(Activity activity) {
		unregisterReceiver(receiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(MainActivity.this);

		Intent service = new Intent(this, MyService.class);
		// Started on every resume, not just on create.
		startService(service);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unRegisterReceiver(MainActivity.this);
		Intent banner = new Intent(this, GetBannerService.class);
		this.stopService(banner);
	}

	/**
	 * Which list request codes 220 and 210 refresh: 1 for the flow list, 0 for personal photos.
	 */
	private int opType = 0;

	/**
	 * The parameter shadows the field. 0 resets paging to page 1 and fetches personal photos; 1
	 * empties the local flow table and refetches page 1 sized to the flow rows the adapter holds
	 * (45 held means one request for 45). Other values do nothing.
	 */
	private void RefreshList(int opType) {
		if (opType == 0) {
			currentPageIndex = 1;
			getMyPhotos = new GetMyPhotos(this, number, androidId, handler);
			getMyPhotos.start();
		}

		if (opType == 1) {

			flowPhotobase.ClearTable();
			getMyFlowList = new GetMyFlowList(this, number, mainItemAdapter.getFlowItemNumber(), 1, handler);
			getMyFlowList.start();

		}
	}

	/**
	 * Shows any launch notices, then the update prompt if the launch extras flagged a new version.
	 */
	private void InitalizeInformation() {

		if (notice_list.size() > 0) {
			NoticeDisplayActivity revealDialog = new NoticeDisplayActivity(this, notice_list);
			revealDialog.show();
			notice_list = new ArrayList<HashMap<String, String>>();
		}

		if (is_update) {

			String str = "照片快享" + s_ver + "新版发布\n" + des;
			Log.e("version", "Yes" + str + "  " + apkUrl);

			final UpdateConfirmDialog updateConfirmDialog = new UpdateConfirmDialog(this, str);

			// Confirming the update opens the APK download dialog for apkUrl and hides the
			// confirmation dialog.
			UpdateListener updateListener = new UpdateListener() {
				@Override
				public void openUpdateDialog() {

					DownloadDialog downloadDialog = new DownloadDialog(MainActivity.this, apkUrl);
					downloadDialog.showDialog();
					updateConfirmDialog.hidDialog();

				}
			};

			updateConfirmDialog.setDialogListener(updateListener);
			updateConfirmDialog.showDialog();

		}
	}

	/**
	 * Set by the pull-up and scroll paths before LoadMore, cleared only by handler message 2.
	 */
	private boolean isLoading = false;

	/**
	 * Advances the page before requesting it: from page 2 it asks for page 3 with pageSize 20. The
	 * result reaches the shared handler, which rebuilds the grid from the database.
	 */
	private void LoadMore() {
		currentPageIndex += 1;
		getMyFlowList = new GetMyFlowList(this, number, pageSize, currentPageIndex, handler);
		getMyFlowList.start();
	}

	/**
	 * Scroll period handed to the marquee view's startScroll.
	 */
	private int period = 60;

	/**
	 * Scrolls the subtitle only if its text is wider than the screen minus 150 px: on a 720 px
	 * screen, text wider than 570 px scrolls, narrower text is reset to the start and held still.
	 * An empty subtitle hides the view but keeps its space.
	 */
	private void SetSubTitleView() {

		if (subtitle_str.length() > 0) {
			subtitleView.setVisibility(View.VISIBLE);
			subtitleView.setText(subtitle_str);

			if (subtitleView.getTextWidth() > (screenWidth - 150)) {
				subtitleView.setWidth(subtitleView.getTextWidth());
				subtitleView.startScroll(period, screenWidth);
				Logger.e("subtitle_width_m1", subtitleView.getMeasuredWidth() + "dp");
			} else {
				subtitleView.scrollToStart();
				subtitleView.setWidth(subtitleView.getTextWidth());
				subtitleView.stopScroll();
				Logger.e("subtitle_width_m2", subtitleView.getMeasuredWidth() + "dp");
			}

		} else {
			subtitleView.setVisibility(View.INVISIBLE);
			subtitleView.stopScroll();
		}
	}

	/**
	 * Rebuilds both grid sections from the local databases and recomputes paging state; every
	 * handler reply ends here, so the grid always reflects stored rows.
	 */
	private void InitialListView() {

		ArrayList<HashMap<String, Object>> mlist = networkPhotoBase.GetAllImageList();
		myTotalLength = mlist.size();

		ArrayList<HashMap<String, Object>> flist = flowPhotobase.GetAllImageItem();

		// An empty flow table gets one isEmpty placeholder, so the adapter can render an
		// empty-state row; this placeholder counts toward the page math below.
		if (flist.size() == 0) {
			HashMap<String, Object> tmp = new HashMap<String, Object>();
			tmp.put("isEmpty", true);
			flist.add(tmp);
		}

		// Derives the page from rows on hand: 45 rows gives round(2.25) = 2, 50 rows gives
		// round(2.5) = 3, and the single empty placeholder gives 0.
		currentPageIndex = Math.round((float) flist.size() / (float) pageSize);

		// When the row count equals flowTotalLength, an isEnd marker row is appended and pull-up
		// loading stops. Before any fetch reports a total, that value is pageSize, so exactly 20
		// cached rows also count as the end.
		if (flist.size() == flowTotalLength) {

			HashMap<String, Object> tmp = new HashMap<String, Object>();
			tmp.put("isEnd", true);
			flist.add(tmp);

			isEnd = true;
		}

		mainItemAdapter.setData(mlist, flist);
		mainItemAdapter.notifyDataSetChanged();

	}

	/**
	 * Loads identity and option values from the private preferences file; request code 2 calls it
	 * again to pick up changed settings.
	 */
	private void readPreference() {

		sharedPreferences = getSharedPreferences(SETTING_PREF, MODE_PRIVATE);

		number = sharedPreferences.getString(myNumberKey, "");
		nickname = sharedPreferences.getString(myNicknameKey, "");
		money = sharedPreferences.getString(myMoneyKey, "");
		androidId = sharedPreferences.getString(androidIdKey, "");

		enable_3g = sharedPreferences.getBoolean(enable3gKey, true);
		multi_select = sharedPreferences.getBoolean(set_multi, false);
		device = sharedPreferences.getInt(set_device, -1);

		// enable_3g keeps the value read above, while the stored 3G and flow flags are then forced
		// to true; the same editor is reused later to save the banner date.
		editor = sharedPreferences.edit();
		editor.putBoolean(enable3gKey, true);
		editor.putBoolean(set_flow, true);
		editor.commit();
	}

	@Override
	public void onClick(View v) {

		Intent intent;
		switch (v.getId()) {

		case R.id.btn_save:

			// The action sheet acts on the row the adapter marked as selected.
			int index = mainItemAdapter.getSelectedIndex();

			HashMap<String, Object> item = (HashMap<String, Object>) mainItemAdapter.getItem(index);
			String pic_url = (String) item.get("pic_url");
			String s_number = "";

			// The sender number key differs by row type, as in reloadList.
			int itemType = mainItemAdapter.getItemViewType(index);
			if (itemType == 1) {
				s_number = (String) item.get("fromNumber");
			} else {
				s_number = (String) item.get("sender_number");
			}

			SavePicture(s_number, pic_url);

			// Every action-sheet button slides the panel out and leaves it INVISIBLE, not GONE.
			actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
			actionSheet_panel.setVisibility(View.INVISIBLE);

			break;
		case R.id.btn_delete:

			// DeletePicture reads the row from the adapter, so it must run before deleteItem
			// removes it. The row leaves the grid at once, without waiting for the server reply.
			int index2 = mainItemAdapter.getSelectedIndex();
			DeletePicture(index2);
			mainItemAdapter.deleteItem(index2);

			actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
			actionSheet_panel.setVisibility(View.INVISIBLE);
			break;

		case R.id.btn_cancel:
			actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
			actionSheet_panel.setVisibility(View.INVISIBLE);
			break;

		case R.id.btn_set:

			// Finishing from the settings dialog closes this activity.
			SetListener setListener = new SetListener() {
				@Override
				public void setDone() {
					finish();
				}
			};

			SetActivity setActivity = new SetActivity(this, this, screenWidth);
			setActivity.setDialogListener(setListener);
			setActivity.show();
			break;

		case R.id.button_select:

			rope = YoYo.with(Techniques.Shake).duration(1000).playOn(btn_select);

			is_conn = GetIsConn();

			if (is_conn) {
				// Re-read on every tap so a change made in settings takes effect without
				// restarting this screen.
				multi_select = sharedPreferences.getBoolean(set_multi, false);

				if (multi_select) {
					Intent intent_multi = new Intent(this, MultiSelectPhotoActivity.class);
					ArrayList<Object> select_list = new ArrayList<Object>();
					intent_multi.putExtra("select_list", select_list);
					intent_multi.putExtra("reselect", false);
					startActivity(intent_multi);
				} else {
					// Single-photo mode uses the system picker; the result returns as request 1.
					Intent picture = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(picture, PIC_REQUEST);
				}

			} else {
				Toast toast = InfoToast.makeText(this, "未连接网络！", Gravity.CENTER, Toast.LENGTH_SHORT);
				toast.show();
			}
			break;

		case R.id.btn_hot:

			intent = new Intent(this, ViewHottestFlowsActivity.class);
			startActivity(intent);

			break;
		case R.id.btn_reward:

			intent = new Intent(this, RewardActivity.class);
			intent.putExtra("subtitle", subtitle_str);
			// Request code 3: on return the grid is rebuilt from the databases.
			startActivityForResult(intent, 3);

			break;
		default:

			break;

		}
	}

	@Override
	protected void onActivityResult(int req, int res, Intent backIntent) {
		super.onActivityResult(req, res, backIntent);

		String selectedImagePath;
		switch (req) {

		// Resolves the picked image to a file path through the MediaStore DATA column, then opens
		// the photo display screen with source 1.
		case 1:

			if (res == Activity.RESULT_OK && backIntent != null) {
				Uri selectedImage = backIntent.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);

				// With no cursor, the raw Uri path is used as the file path.
				if (cursor == null) {
					selectedImagePath = selectedImage.getPath();
				} else {
					// With no row or no data column nothing is picked.
					boolean has_row = cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					selectedImagePath = has_row && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
					cursor.close();
					if (selectedImagePath == null)
						break;
				}

				Intent displayIntent = new Intent(this, DisplayPhotoActivity.class);
				displayIntent.putExtra("pic_path", selectedImagePath);
				displayIntent.putExtra("source", 1);
				startActivity(displayIntent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
			break;

		// Settings may have changed, so preferences are read again.
		case 2:
			Log.e("set", "close");
			readPreference();
			break;

		// Refreshes the list named by opType, which the callback set before opening the screen.
		case 220:
			RefreshList(opType);
			break;
			
			case 210:
				if (res == Activity.RESULT_OK && backIntent != null) {
					// Refreshes only when the viewer returns OK with a true delete flag.
					boolean deleted = backIntent.getExtras().getBoolean("delete");

					if (deleted) {
						RefreshList(opType);
					}
				}
				break;
		// Rebuilds from the local databases only; nothing is fetched.
		case 3:
			InitialListView();
			break;

		default:
			break;

		}
	}

	/**
	 * Back closes an open action sheet first and only finishes the activity when none is showing.
	 * Key repeats and all other keys return false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean consume = false;

		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

			if (actionSheet_panel.isShown()) {
				actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
				actionSheet_panel.setVisibility(View.INVISIBLE);
			} else {
				finish();
			}
			consume = true;
		}

		return consume;
	}

	/**
	 * When 3G is allowed, Wi-Fi or a mobile connection counts; otherwise only Wi-Fi does.
	 */
	private boolean GetIsConn() {

		boolean is_conn;
		// 判断手机联网方式
		if (enable_3g) {
			if ((new GetWifiState().isWifiConnected(this)) || (new Get3GState().checkNetworkInfo(this))) {
				is_conn = true;
			} else {
				is_conn = false;
			}
		} else {
			is_conn = new GetWifiState().isWifiConnected(this);
		}

		return is_conn;
	}

	/**
	 * Downloads the photo in a worker thread and reports through the local handler; the sender
	 * number goes to DownloadFlowPhoto along with the URL.
	 */
	private void SavePicture(String sender, String url) {

		Handler handler_download = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				Bundle b = msg.getData();
				int res = b.getInt("success");

				// Codes 0 and 1 both show the saved message (long versus short), -1 shows a server
				// error, and any other code shows nothing.
				switch (res) {
				case 0:
					InfoToast.makeText(mContext, "已保存到本地", Gravity.CENTER, Toast.LENGTH_LONG).show();
					break;

				case 1:
					InfoToast.makeText(mContext, "已保存到本地", Gravity.CENTER, Toast.LENGTH_SHORT).show();
					break;

				case -1:

					InfoToast.makeText(mContext, "服务器工作异常", Gravity.CENTER, Toast.LENGTH_LONG).show();
					break;
				}

			}
		};

		DownloadFlowPhoto downloadFlowPhoto = new DownloadFlowPhoto(sender, url, mContext.getContentResolver(), handler_download);
		downloadFlowPhoto.start();
	}

	/**
	 * Deletes on the server according to row type; the local row goes through the reply handler,
	 * while the grid row is removed by the caller.
	 */
	private void DeletePicture(int index) {

		int type = mainItemAdapter.getItemViewType(index);
		final HashMap<String, Object> item = (HashMap<String, Object>) mainItemAdapter.getItem(index);

		if (type == 1) {

			// The personal photo row is removed from the local table on any reply message; no
			// success flag is checked.
			Handler myHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					networkPhotoBase.deletePic((String) item.get("pic_url"));
				}
			};

			DeletePictureOrDownload deletePicture = new DeletePictureOrDownload(androidId, (String) item.get("fromNumber"), (String) item.get("pic_url"), 1, myHandler);
			deletePicture.start();

		} else {

			Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					Bundle b = msg.getData();
					GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);

					// The flow row leaves the local table only when the server reports success.
					if (response.success) {
						flowPhotobase.DeleteRecord((String) item.get("pic_id"));
					}
				}
			};

			String s_number = (String) item.get("sender_number");
			// If the photo's sender is this user, an empty number is sent; otherwise this user's
			// number is sent. With number "A": sender "A" sends "", sender "B" sends "A".
			s_number = s_number.equals(number) ? "" : number;

			DeleteFlowPicbyID deleteFlowPicbyID = new DeleteFlowPicbyID((String) item.get("pic_id"), s_number, handler);
			deleteFlowPicbyID.start();
		}

	}

	/**
	 * setBackground needs API 16, hence the JELLY_BEAN target.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		switch (scrollState) {
		// 当不滚动时
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

			// Stopping or touch-scrolling closes the reply panel, clears its focus, hides the
			// keyboard and slides the action sheet out; only the floating button drawable differs
			// between the two.
			btn_select.setBackground(getResources().getDrawable(R.drawable.float_action_button));

			if (toolbar.isShown()) {
				toolbar.setVisibility(View.GONE);
				reply_box.clearFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);
			}

			if (actionSheet_panel.isShown()) {
				actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
				actionSheet_panel.setVisibility(View.INVISIBLE);
			}
			break;
		// 滚动时
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

			btn_select.setBackground(getResources().getDrawable(R.drawable.float_action_button_scroll));

			if (toolbar.isShown()) {
				toolbar.setVisibility(View.GONE);
				reply_box.clearFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);
			}

			if (actionSheet_panel.isShown()) {
				actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
				actionSheet_panel.setVisibility(View.INVISIBLE);
			}

			break;
		// 当用户由于之前划动屏幕并抬起手指
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			// A fling only restores the idle button drawable; panels stay as they are.
			btn_select.setBackground(getResources().getDrawable(R.drawable.float_action_button));
			break;

		default:
			break;
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// load the next page when the list nears its end and not all items are loaded yet
		if (totalItemCount < (1 + flowTotalLength + myTotalLength)) {
			// Fires only when the last visible row is exactly three before the end: with 30 items
			// and first row 20, 7 visible rows give 27, which equals 30 − 3. The bound above is
			// the total known rows plus one, e.g. 5 own and 100 flow rows means fewer than 106
			// loaded.
			if (firstVisibleItem > 2) {
				if (firstVisibleItem + visibleItemCount == (totalItemCount - 3)) {
					if (!isLoading) {
						isLoading = true;
						LoadMore();
					}
				}
			}
		}

		// The sub-header appears once the first visible row is past the personal photos; with
		// none, it appears from row 1.
		int index = myTotalLength == 0 ? 1 : myTotalLength;
		if (firstVisibleItem >= index) {
			sub_header.setVisibility(View.VISIBLE);
		} else {
			sub_header.setVisibility(View.GONE);
		}
	}

	/**
	 * Shared reply channel given to the server workers; each message leads to a database read and
	 * a grid rebuild.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle;

			switch (msg.what) {

			// Rebuilds the grid from the databases.
			case 0:

				// refresh initial List View
				InitialListView();
				break;

			case 2:

				// End of a page fetch: releases the loading guard and stops the pull indicator,
				// even on failure.
				isLoading = false;
				myListView.onRefreshComplete();

				bundle = msg.getData();
				boolean get_success = bundle.getBoolean("get_success");

				if (get_success) {
					// The server total replaces the default used for the end check in
					// InitialListView and for the scroll bound.
					flowTotalLength = bundle.getInt("total_length");
				}

				mainItemAdapter.getCount();
				InitialListView();

				if (currentPageIndex > 1) {
				}

				break;

			case 1:

				// Empties the flow table, then refetches the current page at pageSize.
				flowPhotobase.ClearTable();
				getMyFlowList = new GetMyFlowList(MainActivity.this, number, pageSize, currentPageIndex, handler);
				getMyFlowList.start();
				break;

			default:
				break;

			}
		}
	};

	/**
	 * Implemented in onCreate and called by the adapter for taps on sender names, user profiles
	 * and photos.
	 */
	public interface Callback {
		void openSbFlows(String sender_number, String user_name, String followed);

		void openSbPhotoPage(HashMap<String, Object> hashMap, String myNumber, String machine_id);

		void reloadList(int position);
	}

}
