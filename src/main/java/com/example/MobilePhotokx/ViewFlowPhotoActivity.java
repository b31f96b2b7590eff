/*
 * Shows the user's photo flow in a pull-to-refresh grid backed by the local FlowPhotobase, and
 * fetches pages with GetMyFlowList. Further pages load on pull-up or through the more button. Each
 * request sets action_type before it starts, and handler_flow reads that value to decide whether
 * to reload the grid, record the total count or scroll to the newly loaded items. total_length and
 * currentPageIndex hold the paging state shared by these steps. onResume redraws from the
 * database, refetches when connected, and shows a notice list passed in the intent once before
 * falling back to loading download history.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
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

import com.example.MobilePhotokx.adapter.FlowDetailAdapter;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.controltool.PullToRefreshBase;
import com.example.MobilePhotokx.controltool.PullToRefreshBase.Mode;
import com.example.MobilePhotokx.controltool.PullToRefreshBase.OnRefreshListener2;
import com.example.MobilePhotokx.controltool.PullToRefreshGridView;
import com.example.MobilePhotokx.database.FlowPhotobase;
import com.example.MobilePhotokx.soaptool.GetMyFlowList;
import com.example.MobilePhotokx.tools.Logger;
import com.example.MobilePhotokx.webtool.Get3GState;
import com.example.MobilePhotokx.webtool.GetWifiState;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewFlowPhotoActivity extends Activity implements OnScrollListener{
	
	private String SETTING_PREF = "Setting_Pref";
	private String myNumberKey = "my_number";
	private String myNicknameKey = "my_nickname";

	private String androidIdKey = "my_androidId";
	private String enable3gKey = "enable3G";
	/**
	 * Preference key for whether the Blink bar is shown; it defaults to false.
	 */
	private String set_blink = "enable_blink";

	private String myNumber;
	private String myName;
	private String androidId;

	private boolean is_conn;
	private boolean enable_3g;
	private boolean enable_blink;

	private ShowDownloadHistoryView showDldhView;
	private GetMyFlowList getMyFlowList;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;

	private GridView gridView;
	private ArrayList<HashMap<String, String>> img_url;

	private FlowDetailAdapter flowDetailAdapter;
	private FlowPhotobase flowPhotobase;
	private PullToRefreshGridView mPullRefreshGridView;

	/**
	 * Set true when leaving for the share or Blink screen so the next onResume skips SetView once;
	 * onResume always resets it.
	 */
	private boolean jump_to_share_page = false;
	private Button btn_back;
	private Button btn_reply,btn_more;
	
	private Button btn_hottest;
	private TextView share_bar;
	private TextView blink_bar;
	private LinearLayout toolbar;
	private EditText reply_box;
	/**
	 * Notices passed in the launching intent. They are shown once in onResume and then replaced by
	 * an empty list, so later resumes load download history instead.
	 */
	private ArrayList<HashMap<String, String>> notice_list = new ArrayList<HashMap<String, String>>();
	
	/**
	 * Records the kind of the latest request for handler_flow to read when the reply arrives. The
	 * handler switches on the literals 0, 1 and 2, which equal the three constants below. Only one
	 * kind is remembered, so each reply is handled according to whichever request started last.
	 */
	private int action_type = 0;
	private int ACTION_GET_MY_FLOW = 0;
	private int ACTION_GET_YOUR_FLOW = 1;
	private int ACTION_PULL_TO_LOAD = 2;
	/**
	 * One-based page of the last request; RefreshList resets it to 1 and PullUpToLoad increments
	 * it before fetching.
	 */
	private int currentPageIndex = 1;
	/**
	 * Total item count taken from the reply bundle's "total_length"; while the adapter holds fewer
	 * items than this, more pages can be loaded.
	 */
	private int total_length = 0;
	/**
	 * Created at most once, on the first SetView call that finds no rows.
	 */
	private TextView emptyView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flow_photo_layout);

		Bundle extraBundle = this.getIntent().getExtras();
		if (extraBundle != null && !extraBundle.isEmpty()) {
			notice_list = (ArrayList<HashMap<String, String>>) extraBundle
					.get("notice_list");
			
		}
		readPreference();
		is_conn = network_is_on();
		flowPhotobase = new FlowPhotobase(this);		
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.flow_list);
		gridView = mPullRefreshGridView.getRefreshableView();
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_hottest = (Button) findViewById(R.id.btn_hottest);
		share_bar = (TextView) findViewById(R.id.share_bar);
		blink_bar = (TextView) findViewById(R.id.blink_bar);
		toolbar = (LinearLayout) findViewById(R.id.toolbar);
		reply_box = (EditText) findViewById(R.id.reply_box);
		btn_reply = (Button) findViewById(R.id.btn_reply);
		btn_more = (Button) findViewById(R.id.btn_more);
		btn_more.setVisibility(View.GONE);
		String str = this.getResources().getString(R.string.friend_share_str);
        SpannableStringBuilder builder = new SpannableStringBuilder(str);  
        ForegroundColorSpan hightLineSpan = new ForegroundColorSpan(this.getResources().getColor(R.color.orange));
        // Colours the last two characters orange; the string resource needs at least two
        // characters, or the span start is negative and setSpan throws.
        builder.setSpan(hightLineSpan, str.length()-2, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
        share_bar.setText(builder);
        
        
        str = this.getResources().getString(R.string.blink_str);
        builder = new SpannableStringBuilder(str);  
        hightLineSpan = new ForegroundColorSpan(this.getResources().getColor(R.color.orange));
        builder.setSpan(hightLineSpan, str.length()-2, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
        blink_bar.setText(builder);
		
		DisplayMetrics metric = new DisplayMetrics();  
	    this.getWindowManager().getDefaultDisplay().getMetrics(metric);  
	    int screenWidth = metric.widthPixels;  
	    float density = metric.density; 
	    Logger.e("density", density+"");
	    // Leaves 120 dp beside the reply box, converted to pixels with the density: a 720 px wide
	    // screen at density 2.0 gives 720 - 240 = 480 px.
	    reply_box.setWidth((int)(screenWidth - 120 * density));
		// The toolbar starts hidden. The toolbar, reply box and reply button are handed to the
		// adapter, and onScrollStateChanged hides the toolbar again once scrolling stops.
		toolbar.setVisibility(View.GONE);
		if(enable_blink)
		blink_bar.setVisibility(View.VISIBLE);
		else
			blink_bar.setVisibility(View.GONE);
		flowDetailAdapter = new FlowDetailAdapter(this, this,myNumber, androidId,toolbar,reply_box,btn_reply);
		gridView.setAdapter(flowDetailAdapter);
		gridView.setOnScrollListener(this);

		// BOTH enables pulling down to refresh and pulling up to load the next page.
		mPullRefreshGridView.setMode(Mode.BOTH);
		mPullRefreshGridView
				.setOnRefreshListener(new OnRefreshListener2<GridView>() {
					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// For example, with 20 items shown of a total of 45, the next page loads;
						// when the counts are equal, only a toast appears.
						if (flowDetailAdapter.getCount() < total_length) {
							PullUpToLoad();
						} else {
							UIToast.showToast(ViewFlowPhotoActivity.this, "已经拉到底部", Gravity.BOTTOM);
						}
						// The pull indicator closes right away; handler_flow updates the grid
						// later, when the page arrives.
						mPullRefreshGridView.onRefreshComplete();
					}

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						if (network_is_on()) {
							RefreshList();
						} else {
							mPullRefreshGridView.onRefreshComplete();
							UIToast.showToast(ViewFlowPhotoActivity.this, "网络不给力");
						}
					}
				});
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		btn_hottest.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cleared so that returning from the hottest screen redraws the grid from the
				// database.
				jump_to_share_page = false;
				Intent intent = new Intent(ViewFlowPhotoActivity.this,
						ViewHottestFlowsActivity.class);
				startActivity(intent);
			}

		});

		share_bar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				jump_to_share_page = true;
				Intent intent = new Intent(ViewFlowPhotoActivity.this,
						GetMyPhotoActivity.class);
				ArrayList<HashMap<String, String>> notice_alert = new ArrayList<HashMap<String, String>>();
				intent.putExtra("notice_list", notice_alert);
				startActivity(intent);
			}

		});

		blink_bar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				jump_to_share_page = true;
				Intent intent_blink = new Intent(ViewFlowPhotoActivity.this,
						ViewBlinkActivity.class);
				startActivity(intent_blink);
			}

		});
		
		btn_more.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{               
				PullUpToLoad();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();	
		if (!jump_to_share_page)
			SetView();
		jump_to_share_page = false;
		if (is_conn) {			
			// Once a total is known, UpdateCurrentList reloads the current range; before that, the
			// first page is fetched.
			if (total_length > 0)
				UpdateCurrentList();
			else
				RefreshList();
		}
			

		if (notice_list.size() > 0) {

			NoticeDisplayActivity noticeDisplayActivity = new NoticeDisplayActivity(
					ViewFlowPhotoActivity.this, notice_list);
			noticeDisplayActivity.show();
			notice_list = new ArrayList<HashMap<String, String>>();
		} else {
			UpdateNoticeList();
		}

	}

	private void SetView()
	{				
		// Resets the adapter to every row now in FlowPhotobase and notifies the grid, so the grid
		// mirrors the database after each reply.
		img_url = flowPhotobase.GetAllImageList();
		
        if (img_url.size() >= 0) { 
           flowDetailAdapter.SetListItemAll(img_url);                
           flowDetailAdapter.notifyDataSetChanged();  
           mPullRefreshGridView.removeView(emptyView);
        }
        if (emptyView == null && img_url.size() == 0) {
            emptyView = new TextView(this);
            emptyView.setGravity(Gravity.CENTER);
            emptyView.setText("没有新照片");
            mPullRefreshGridView.setEmptyView(emptyView);
        }

	}

	private void PullUpToLoad() {
		// Moves to the next page before the request; handler case 2 then uses the earlier item
		// count to scroll to the first new item.
		currentPageIndex++;
		action_type = ACTION_PULL_TO_LOAD;
		getMyFlowList = new GetMyFlowList(this, myNumber, 0, currentPageIndex,
				handler_flow);
		getMyFlowList.start();
	}

	@Override
	protected void onPause() {
		super.onPause();

		

	}

	private void UpdateNoticeList() {
		showDldhView = new ShowDownloadHistoryView(this, myNumber, androidId);
		showDldhView.execute(20);
	}

	private void RefreshList() {
		currentPageIndex = 1;
		// Clears the stored flow rows before requesting page 1, so paging restarts from the first
		// page.
		flowPhotobase.ClearTable();
		action_type = ACTION_GET_YOUR_FLOW;
		getMyFlowList = new GetMyFlowList(this, myNumber, 0, currentPageIndex,
				handler_flow);
		getMyFlowList.start();

	}

	public void UpdateCurrentList()
	{
		flowPhotobase.ClearTable();
		action_type = ACTION_GET_YOUR_FLOW;
		// Unlike RefreshList, this passes total_length with page 1 and leaves currentPageIndex
		// unchanged.
		getMyFlowList = new GetMyFlowList(this, myNumber, total_length, 1,
			handler_flow);
		getMyFlowList.start();
	}
	private void GetOtherList(int initial_index) {
		action_type = ACTION_GET_YOUR_FLOW;
	}
	
	// 照片流列表消息处理
	private Handler handler_flow = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			
			// The cases match ACTION_GET_MY_FLOW, ACTION_GET_YOUR_FLOW and ACTION_PULL_TO_LOAD;
			// case 0 only switches action_type to 1 through GetOtherList.
			switch(action_type)
			{
			case 0:			
				int initial_index = 0;
				if(bundle != null)
				 initial_index= bundle.getInt("index");
				GetOtherList(initial_index);
				break;			
			case 1:
				// getInt yields 0 when the key is absent, which stops pull-up paging until a later
				// reply sets a larger total.
				if(bundle != null)
				 total_length = bundle.getInt("total_length");
				SetView();
				mPullRefreshGridView.onRefreshComplete();			
				break;
			case 2:
				// The count is captured before SetView grows the adapter: with 20 items before and
				// 40 after, the grid scrolls to position 20, the first new item.
				int index = flowDetailAdapter.getCount();	
				SetView();
				mPullRefreshGridView.onRefreshComplete();	
				gridView.smoothScrollToPosition(index);
				break;
			}	
		}
		
	};

	private void readPreference() {
		sharedPreferences = getSharedPreferences(SETTING_PREF, MODE_PRIVATE);
		myNumber = sharedPreferences.getString(myNumberKey, "");
		myName = sharedPreferences.getString(myNicknameKey, "");

		androidId = sharedPreferences.getString(androidIdKey, "");
		enable_3g = sharedPreferences.getBoolean(enable3gKey, true);
		// The Blink bar stays hidden unless this preference is set, while mobile data stays
		// allowed unless enable3G is false.
		enable_blink = sharedPreferences.getBoolean(set_blink,false);
	}

	private boolean network_is_on() {
		if (enable_3g)
			is_conn = new GetWifiState().isWifiConnected(this)
					|| new Get3GState().checkNetworkInfo(this);
		else
			is_conn = new GetWifiState().isWifiConnected(this);
		return is_conn;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{	
		Logger.e("activity", "result for finish" + requestCode);
		// Only request code 0 triggers a full refresh; other results are ignored.
		if (requestCode == 0) {
			RefreshList();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity on its first event; held repeats and other keys return false.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {

			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		//gridView停止滑动时隐藏工具栏和键盘
		   if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			   // When scrolling stops with the toolbar visible, the toolbar is hidden, the reply
			   // box loses focus and the soft keyboard closes.
			   if(toolbar.isShown() == true)
			   { 
				   toolbar.setVisibility( View.GONE);
					reply_box.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);      
					imm.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);		 
								    
			   }
		   }
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// The more button shows only while items remain on the server and the last visible
		// position reaches the end of the adapter. For example, first item 12 plus 9 visible is
		// 21, which is at least a count of 20 with a total of 45, so the button shows.
		if( flowDetailAdapter.getCount() < total_length)
		{
			if (firstVisibleItem + visibleItemCount >= flowDetailAdapter.getCount())
			{  
               //添加拉取更多button
               btn_more.setVisibility(View.VISIBLE);
			}
			else 
			{  
				btn_more.setVisibility(View.GONE);
			}
		}
		else
			btn_more.setVisibility(View.GONE);
		
	}

}
