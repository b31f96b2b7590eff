/*
 * Shows a pull-to-refresh grid of the hottest flow photos and a scrolling announcement banner. The
 * grid is always filled from the local FlowHottestPhotobase table. A pull-down or the startup
 * check starts a GetHottestFlowPhoto thread, and the grid is rebuilt when a message with what == 2
 * reaches handler on the main thread. Adapter items call back through ToolbarCallback to open
 * either the reply panel, which sends a comment via AddFlowCommend, or the action sheet, whose
 * save button downloads the photo via DownloadFlowPhoto. The banner text comes from the launching
 * intent and from broadcasts, which are received only between onResume and onPause.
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
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.example.MobilePhotokx.adapter.FlowItemAdapter;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.controltool.MarqueueTextView;
import com.example.MobilePhotokx.controltool.PullToRefreshBase;
import com.example.MobilePhotokx.controltool.PullToRefreshGridView;
import com.example.MobilePhotokx.database.FlowHottestPhotobase;
import com.example.MobilePhotokx.database.NetworkPhotoBase;
import com.example.MobilePhotokx.soaptool.AddFlowCommend;
import com.example.MobilePhotokx.soaptool.DownloadFlowPhoto;
import com.example.MobilePhotokx.soaptool.GetHottestFlowPhoto;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.tools.FormatterTime;
import com.example.MobilePhotokx.tools.Logger;
import com.example.MobilePhotokx.webtool.Get3GState;
import com.example.MobilePhotokx.webtool.GetWifiState;

import java.util.ArrayList;
import java.util.HashMap;

public class RewardActivity extends Activity implements View.OnClickListener,AbsListView.OnScrollListener{
	private String TAG = RewardActivity.class.getSimpleName();
	private PullToRefreshGridView myListView;
	private Context mContext;
	private LinearLayout bannerView,toolbar,actionSheet_panel;
	private MarqueueTextView subtitleView;
	private Button btn_reply,btn_cancel,btn_save,btn_delete,btn_back;
	private EditText reply_box;
	private YoYo.YoYoString rope;
	
	private boolean is_conn = false;
	private int PIC_REQUEST =1;
	private NetworkPhotoBase networkPhotoBase;
	private FlowHottestPhotobase flowHotPhotobase;
	private FlowItemAdapter flowItemAdapter;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private GetHottestFlowPhoto getHottestFlowPhoto;
	
	private String SETTING_PREF = "Setting_Pref";
	private String myNumberKey ="my_number";
	private String myNicknameKey = "my_nickname";
	private String myMoneyKey = "my_money";
    private String androidIdKey = "my_androidId";
    private String enable3gKey = "enable3G";
    private String set_multi = "Multi_select";
    private String set_device = "type";
    private String set_flow = "enable_flow";
	/**
	 * lastId is the id of the item the reply box targets; it survives closing the panel, so
	 * reopening on the same item keeps the draft, and it is the id sent with the comment.
	 */
	private String number = "",lastId;
	private String nickname = "";
	private String money = "";
	private String androidId;
	private boolean enable_3g,multi_select;
	private int device,screenWidth;
	/**
	 * currentPageIndex is reset to 1 by RefreshList and raised by LoadMore; the result handler
	 * scrolls only when it is above 1; flowTotalLength starts at pageSize until a successful fetch
	 * reports total_length.
	 */
	private int currentPageIndex=1,pageSize = 20,myTotalLength=0,flowTotalLength = pageSize,currentIndex=-1;
	private String subtitle_str = "";
	private boolean isEnd=false;
	/**
	 * Must equal the handler's case 1, which starts the fetch thread.
	 */
	private int GET_LAST_WEEK = 1;
	/**
	 * Replaces the banner text whenever the subtitle broadcast arrives and lays the banner out
	 * again at once.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		public void onReceive(Context con,Intent i){
			Logger.e(TAG, i.getAction());
			String action = i.getAction();
			if(ACTION.boardcast_subtitle.equals(action))
			{
			  subtitle_str = i.getStringExtra("subtitle");
			 
			  SetSubTitleView();
			}
	}
	};
	/**
	 * Registers on this activity itself whatever the argument is; pairing it with onResume and
	 * onPause keeps banner updates to the foreground.
	 */
	private  void registerReceiver(Activity activity){
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION.boardcast_subtitle);
		registerReceiver(receiver, filter);
	}
	
	private void unRegisterReceiver(Activity activity){
		unregisterReceiver(receiver);
	}
	@Override
	protected void onResume(){
		super.onResume();
		registerReceiver(this);
	}
	@Override
	protected void onPause(){
		super.onPause();
		unRegisterReceiver(this);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rewardview);
		mContext = this;
		// Starts from the announcement MainActivity hands on; empty (none handed on) hides the banner.
		subtitle_str = getIntent().getStringExtra("subtitle");
		if(subtitle_str == null) subtitle_str = "";
		Display display = getWindowManager().getDefaultDisplay();
		// Banner width threshold in SetSubTitleView is measured against this pixel width.
		screenWidth = display.getWidth();
		// Must run before the adapter is built below, because the adapter receives androidId and
		// number read here.
		readPreference();
		networkPhotoBase = new NetworkPhotoBase(this);
		flowHotPhotobase = new FlowHottestPhotobase(this);
	
		btn_back = (Button) findViewById(R.id.btn_back);
		bannerView = (LinearLayout) findViewById(R.id.banner);
		subtitleView = (MarqueueTextView)findViewById(R.id.subtitle);
		myListView = (PullToRefreshGridView) findViewById(R.id.rewardList);
		toolbar = (LinearLayout) findViewById(R.id.reply_panel);
		reply_box = (EditText) findViewById(R.id.reply_box);
		btn_reply = (Button) findViewById(R.id.btn_reply);
		// The reply panel stays hidden until ReplyMessage opens it for an item.
		toolbar.setVisibility(View.GONE);
		
		
		actionSheet_panel = (LinearLayout) findViewById(R.id.action_button_panel);
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_delete = (Button) findViewById(R.id.btn_delete);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		// Delete is hidden, so the action sheet offers only save and cancel.
		btn_delete.setVisibility(View.GONE);
		
		flowItemAdapter = new FlowItemAdapter(this,androidId,number,callback);
		myListView.setAdapter(flowItemAdapter);
		btn_back.setOnClickListener(this);
		// Both directions are enabled, but only pull-down refetches; pull-up just ends the refresh
		// indicator.
		myListView.setMode(PullToRefreshBase.Mode.BOTH);
		myListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>(){
		
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				isEnd = false;
				RefreshList();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				myListView.onRefreshComplete();
			}
		});
	
		myListView.setOnScrollListener(this);
		
		btn_save.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		btn_reply.setOnClickListener(this);
		
		// Shows whatever rows are already stored locally, before any network fetch.
		InitialListView();
		
		// After 50 ms, checks connectivity under the 3G preference and fetches only when
		// connected; offline, the cached rows remain.
		Runnable runnable1 = new Runnable(){
			public void run() {
				is_conn =  GetIsConn();
				if(is_conn)
				  RefreshList();
			}
		};
		
		Runnable runnable2 = new Runnable(){
			public void run() {
				SetSubTitleView();
				
			}
		};
		
	    handler.postDelayed(runnable1, 50);
		// The banner is laid out 500 ms after creation, well after the network check has been
		// queued.
		handler.postDelayed(runnable2, 500);
		
		startService(new Intent(this,GetBannerService.class));
		
	}
	
	/**
	 * Resets paging and posts message 1; the handler then starts a new fetch thread on the main
	 * thread's queue.
	 */
	private void RefreshList(){
		currentPageIndex = 1;
		handler.sendEmptyMessage(GET_LAST_WEEK);
	}
	
	private void LoadMore(){
		currentPageIndex++;
	}
	
	/**
	 * Text wider than the screen minus 150 px scrolls: on a 1080 px screen the limit is 930, so
	 * 1000 px of text scrolls every period (60) and 800 px stays still, rewound to its start.
	 */
	private void SetSubTitleView(){
		 if(subtitle_str.length() > 0)
	      {
	    	   bannerView.setVisibility(View.VISIBLE);
	    	   subtitleView.setText(subtitle_str); 
	    	   if(subtitleView.getTextWidth() > screenWidth - 150)
	  		  {
	    		   subtitleView.setWidth(subtitleView.getTextWidth());
	  			   subtitleView.startScroll(period, screenWidth);
	  			   Logger.e("subtitle_width_m1", subtitleView.getMeasuredWidth()+"dp");
	  		  }
	  		  else
	  		  {
	  			  subtitleView.scrollToStart();
	  			  subtitleView.setWidth(subtitleView.getTextWidth());
	  			  subtitleView.stopScroll();
	  			  Logger.e("subtitle_width_m2", subtitleView.getMeasuredWidth()+"dp");
	  		  }

	      }
	      else{
	    	  bannerView.setVisibility(View.GONE);
	    	  subtitleView.stopScroll();
	      }
	}
	
	  private void InitialListView(){
		  // Replaces the adapter's whole list with every stored row rather than appending.
		  ArrayList<HashMap<String, Object>> flist = flowHotPhotobase.GetAllImageItem();
		  flowItemAdapter.setData(flist);
		  flowItemAdapter.notifyDataSetChanged();
	  }
	  /**
	   * Loads identity and settings from Setting_Pref. Afterwards it stores enable3G and
	   * enable_flow as true, but enable_3g keeps the value read before that write. If enable3G was
	   * stored false, this session checks Wi-Fi only, and the next read sees true.
	   */
	  private void readPreference(){
	    	sharedPreferences = getSharedPreferences(SETTING_PREF, MODE_PRIVATE);	       
	        number = sharedPreferences.getString(myNumberKey, "");
	        nickname  = sharedPreferences.getString(myNicknameKey, "");
	        money = sharedPreferences.getString(myMoneyKey, "");
	        androidId = sharedPreferences.getString(androidIdKey, "");
	        enable_3g =  sharedPreferences.getBoolean(enable3gKey,true);
	        multi_select = sharedPreferences.getBoolean(set_multi,false);
	        // -1 stands for no stored device type.
	        device = sharedPreferences.getInt(set_device, -1);
	        editor = sharedPreferences.edit();
	        editor.putBoolean(enable3gKey, true);
	        editor.putBoolean(set_flow, true);
	    	editor.commit();
	    }
	  	
	   /**
	    * Given to the adapter so item taps can open the reply panel or the action sheet of this
	    * activity.
	    */
	   private ToolbarCallback callback = new ToolbarCallback(){
		public void showTextBox(String curID, String sender) {
			ReplyMessage(curID,sender);
		}
		public void showActionSheet(int index){
			showActionSheetPanel(index);
		   
		}
	};
	
	public interface ToolbarCallback{
		public void showActionSheet(int index);
		public void showTextBox(String curID,String sender);
	}
	
	/**
	 * Scroll period handed to the marquee in SetSubTitleView.
	 */
	private int period = 60;
	/**
	 * Built as a field of the activity, so it is tied to the main thread and messages from worker
	 * threads are handled where views may be touched.
	 */
	private Handler handler = new Handler(){
		  public void handleMessage(Message msg){
		       switch(msg.what){
		      
		         case 1:   
		        	  getHottestFlowPhoto = new GetHottestFlowPhoto(RewardActivity.this,number,handler);
		        	  getHottestFlowPhoto.start();
			    	    break;
		        case 2:
		    	    isLoading =false;
		    	    myListView.onRefreshComplete();
		    	    Bundle bundle = msg.getData();
		    	    boolean success = bundle.getBoolean("get_success");
		    	    if(success)
		    	    {
		    	    	// On failure the previous total is kept.
		    	    	flowTotalLength = bundle.getInt("total_length");
		    	    }
		    	    // The row count is taken before reloading so a later page can scroll to its
		    	    // first new row: with 20 rows shown and page 2 loaded, it scrolls to position
		    	    // 20.
		    	    int lastIndex = flowItemAdapter.getCount();
		    	    InitialListView();
		    	    
		    	    if(currentPageIndex > 1)
		    	    {
		    	    	myListView.getRefreshableView().smoothScrollToPosition(lastIndex);
		    	    }
		    	
		        break;
		       
		       }
		   };
		   };

	private boolean isLoading = false;
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_save:
			// The adapter's selected index picks the row; rows of view type 1 keep the sender in
			// fromNumber, other rows in sender_number.
			int index = flowItemAdapter.getSelectedIndex();
			HashMap<String, Object> item = flowItemAdapter.getItem(index);
			String picUrl = (String) item.get("pic_url");
			String s_number;
			if(flowItemAdapter.getItemViewType(index) == 1)
			{
			    s_number = (String) item.get("fromNumber");
			}
			else
			{
				s_number = (String) item.get("sender_number");
			}
			
			SavePicture(s_number,picUrl);
			actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_out_to_bottom));
			// INVISIBLE makes isShown() false, so showActionSheetPanel will slide the sheet in
			// again next time.
			actionSheet_panel.setVisibility(View.INVISIBLE);
			break;
			
		case R.id.btn_cancel:
			actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
			actionSheet_panel.setVisibility(View.INVISIBLE);
			break;
		case R.id.btn_back:
			finish();
			break;
		
		case R.id.btn_reply:
			String message = reply_box.getText().toString();
			// An empty reply sends nothing and only shows a toast.
			if(message.length() > 0)
			{
				// Created during the click on the main thread; it reads the GetResponse stored
				// under SOAP_RESPONSE and clears the box only on success, so a failed send leaves
				// the draft in place.
				Handler myhandler = new Handler(){
					@Override
	                public void handleMessage(Message msg) {
	                    Bundle b = msg.getData();
	                    GetResponse response = (GetResponse)b.get(AppConstants.SOAP_RESPONSE);
	                    if (response.success) {
	                    	
	                    	 reply_box.setText("");
	     					 InfoToast.makeText(mContext, "发送成功", Gravity.CENTER, Toast.LENGTH_LONG).show();
	                     
	                    }
	                    else
	                    {
							InfoToast.makeText(mContext, "发送失败", Gravity.CENTER, Toast.LENGTH_LONG).show();
	                    }
	                    }
	                    
				 };
				AddFlowCommend commend_flow = new AddFlowCommend(number,lastId,message,myhandler);
				commend_flow.start();
				// The panel closes as soon as the send starts, before any response arrives.
				toolbar.setVisibility(View.GONE);
				reply_box.clearFocus();
				
				InputMethodManager inputManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);  
				inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}	
			else{
   			    InfoToast.makeText(mContext,"输入不能为空", Gravity.CENTER,Toast.LENGTH_LONG).show();
			}
			break;
		}	
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
		case 1:
			if (resultCode == RESULT_OK && data!=null) {
				Uri selectedImage = data.getData();
				String[] filePathColumns = { MediaStore.Images.Media.DATA };
				Cursor c = getContentResolver().query(selectedImage, filePathColumns, null,
						null, null);
				String picturePath = "";

				// With no cursor, the Uri's own path is used; otherwise the MediaStore DATA column
				// of the first row supplies the file path.
				if(c == null)
				{
					picturePath = selectedImage.getPath();
				}
				else
				{
    				c.moveToFirst();
					int columnIndex = c.getColumnIndex(filePathColumns[0]);
					picturePath = c.getString(columnIndex);
				    c.close();
				}
				Intent i = new Intent(this,DisplayPhotoActivity.class);
				i.putExtra("pic_path",picturePath);
				i.putExtra("source", 1);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
			}
			break;
		case 2:
			Log.e("set","close");
			  readPreference();
			break;
		}
	}
	/**
	 * With 3G enabled, either Wi-Fi or mobile data counts as connected; otherwise only Wi-Fi does.
	 */
	private boolean GetIsConn(){
    	boolean is_conn = false;
    	//3g enable
    	if(enable_3g)
    	{
    		if(new GetWifiState().isWifiConnected(this)||new Get3GState().checkNetworkInfo(this))
    		{
    			is_conn = true;
    		}else{
    			is_conn = false;
    		}
    	}else{
    		
    		//wifi
    		if(new GetWifiState().isWifiConnected(this))
    		{
    			is_conn = true;
    		}else{
    			is_conn = false;
    		}
    	}
    	return is_conn;
    }
	/**
	 * Runs the download on DownloadFlowPhoto and reports its success code: -1 shows a server-error
	 * toast, while 0 and 1 show the same saved text, long and short.
	 */
	private void SavePicture(String sender,String url){
		
		Handler handler_download = new Handler(){
			@Override
            public void handleMessage(Message msg) {
          	  int res = msg.getData().getInt("success");
          	  switch(res){
          	  case -1:
    		      InfoToast.makeText(mContext,"服务器工作异常", Gravity.CENTER,Toast.LENGTH_LONG).show();
          		  break;
          	case 0:
	 			  InfoToast.makeText(mContext, "已保存到本地", Gravity.CENTER, Toast.LENGTH_LONG).show();
	 			  break;
          	case 1:
	 			  InfoToast.makeText(mContext, "已保存到本地", Gravity.CENTER, Toast.LENGTH_SHORT).show();
	 			  break;
          	  }
          	  }
		};
	
		DownloadFlowPhoto downloadFlowPhoto = new DownloadFlowPhoto(sender,url,mContext.getContentResolver(),handler_download);
		downloadFlowPhoto.start();
	}
	
	
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) 
	public void onScrollStateChanged(AbsListView view,int scrollState){
		switch(scrollState){
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				 if(toolbar.isShown())
			    	{
					 toolbar.setVisibility(View.GONE);
					 reply_box.clearFocus();
				
					 InputMethodManager imm = (InputMethodManager)   getSystemService(Context.INPUT_METHOD_SERVICE);
					 imm.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);
 
			    	}
				 if(actionSheet_panel.isShown()){
					    actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_out_to_bottom));
						actionSheet_panel.setVisibility(View.INVISIBLE);
				 }
				 
				break;
			case OnScrollListener.SCROLL_STATE_IDLE:
				if(toolbar.isShown())
		    	{
					toolbar.setVisibility(View.GONE);
					reply_box.clearFocus();
					
					 InputMethodManager imm = (InputMethodManager)   getSystemService(Context.INPUT_METHOD_SERVICE);
				     imm.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);
		    	}
				 if(actionSheet_panel.isShown()){
					    actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_out_to_bottom));
						actionSheet_panel.setVisibility(View.INVISIBLE);
				 }
				
				break;
		}
		
	}
	
	/**
	 * The same id keeps the current draft and a new id clears it; an empty sender is replaced by a
	 * fixed placeholder before it is formatted into the hint.
	 */
	private void ReplyMessage(String currentId,String sender)
	{
		toolbar.setVisibility(View.VISIBLE);
		reply_box.requestFocus();
		if(currentId.equals(lastId))
		{
			
			
		}else{
			reply_box.setText("");
			lastId = currentId;
			
		}
		if(sender.equals(""))
		{
			sender = "佚名";
		}
		reply_box.setHint("回复 "+FormatterTime.StringFormatter(sender)+":");
		InputMethodManager inputManager=(InputMethodManager)reply_box.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(reply_box, 0);
		
	}
	
	/**
	 * Slides in only when hidden, so repeated taps do not replay the animation; the index is
	 * stored on every call.
	 */
	private void showActionSheetPanel(int currentIndex){
	    if(!actionSheet_panel.isShown()){
	    	actionSheet_panel.setVisibility(View.VISIBLE);
	    	YoYo.with(Techniques.SlideInUp).duration(500).playOn(actionSheet_panel);
	    }
	       this.currentIndex = currentIndex;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}
	/**
	 * A first back press only closes an open action sheet and a later one finishes; held-key
	 * repeats and other keys return false without calling super.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isBack = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
           
        	 if(actionSheet_panel.isShown()){
        		    actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_out_to_bottom));
        		    actionSheet_panel.setVisibility(View.INVISIBLE);
          	 }
        	 else
        	 {
          	     finish();
        	 }
        	 
            isBack = true;
        }

        return isBack;
    }
	
}
