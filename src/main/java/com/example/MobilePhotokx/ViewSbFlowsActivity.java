/*
 * Shows one user's photo flow in a pull-to-refresh grid, with follow and unfollow, replies, and
 * save or delete actions on items. Pages of the flow are fetched by GetSbFlowList threads that
 * report to flow_handler, which rereads every row from FlowSbPhotobase through SetView and hands
 * them to FlowSbDetailAdapter together with total_length. The adapter calls back through
 * ToolbarCallback to open the reply toolbar, open the action sheet for an item index, or load the
 * next page; lastId and currentIndex remember which item those panels act on. action_type and
 * follow_type must be set before each request thread starts, since the handlers branch on them.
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
import com.example.MobilePhotokx.adapter.FlowSbDetailAdapter;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.controltool.PullToRefreshBase;
import com.example.MobilePhotokx.controltool.PullToRefreshGridView;
import com.example.MobilePhotokx.database.FlowSbPhotobase;
import com.example.MobilePhotokx.soaptool.AddFlowCommend;
import com.example.MobilePhotokx.soaptool.CancelFollowUser;
import com.example.MobilePhotokx.soaptool.DownloadFlowPhoto;
import com.example.MobilePhotokx.soaptool.FollowUser;
import com.example.MobilePhotokx.soaptool.GetSbFlowList;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.tools.FormatterTime;
import com.example.MobilePhotokx.webtool.Get3GState;
import com.example.MobilePhotokx.webtool.GetWifiState;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ViewSbFlowsActivity
 * 看单个用户的照片漂流
 */
public class ViewSbFlowsActivity extends Activity
        implements AbsListView.OnScrollListener, View.OnClickListener {
    /**
     * UI组件
     */
    private PullToRefreshGridView mPullRefreshGridView;
    /**
     * Inner GridView of the pull-to-refresh wrapper; it holds the adapter and this activity as
     * scroll listener.
     */
    private GridView gridView;
    /**
     * Rebuilt by SetView whenever the database holds no rows.
     */
    private TextView emptyView;
    private Button btn_cancel, btn_delete, btn_save;
    private LinearLayout actionSheet_panel, toolbar;
    private Button btn_back, btn_follow, btn_reply, btn_more;
    private EditText reply_box;
    private FlowSbDetailAdapter flowSbDetailAdapter;

    /**
     * 数据库
     */
    private FlowSbPhotobase flowSbPhotobase;

    /**
     * 标识 获取网络连接状态
     */
    private boolean is_conn;

    /**
     * 标识 是否已关注
     */
    private boolean is_followed = false;

    /**
     * Own identity read from preferences by readPreference; myNumber is also the sender of
     * comments and follow requests, and the adapter receives it too.
     */
    private String myNumber, androidId, myName;
    /**
     * userNumber and userName come from the launching intent; lastId is the item being replied to,
     * set by ReplyMessage and sent with the comment.
     */
    private String userNumber, userName, lastId;
    private Context mContext;
    /**
     * Last snapshot of all rows from FlowSbPhotobase, replaced on every SetView call.
     */
    private ArrayList<HashMap<String, String>> img_url;

    /**
     * 用户偏好设置 标识
     */
    private String SETTING_PREF = "Setting_Pref";
    private String myNumberKey = "my_number";
    private String myNicknameKey = "my_nickname";
    private String androidIdKey = "my_androidId";
    private String enable3gKey = "enable3G";
    /**
     * Read with a default of true, so mobile data counts as a connection unless turned off in
     * settings.
     */
    private boolean enable_3g; // 2g/3g
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;

    /**
     * toolbar 回调
     */
    private ToolbarCallback callback=new ToolbarCallback() {
        @Override
        public void showTextBox(String curID, String sender) {
            ReplyMessage(curID, sender);
        }

        @Override
        public void showActionSheet(int index) {
            showActionSheetPanel(index);
        }

        @Override
        public void loadMore() {
            PullUpToLoad();
        }
    };

    /**
     * Most recent list request; each refresh, update or page load replaces it with a new thread.
     */
    private GetSbFlowList getSbFlowList;
    /**
     * 1-based page number; RefreshList resets it to 1 and PullUpToLoad increments it before
     * requesting.
     */
    private int currentPageIndex=1;
    /**
     * Total item count taken from the "total_length" bundle key after a full load; onResume uses a
     * positive value to choose UpdateCurrenList over RefreshList.
     */
    private int total_length=0;

    /**
     * 标记 操作行为
     */
    private int action_type = 0;
    /**
     * 标记 关注操作: myHandler reads its own follow_type, so a list load and a follow request in
     * flight together don't overwrite each other's action.
     */
    private int follow_type = 0;
    /**
     * flow_handler compares action_type against the literals 3 and 4, and myHandler compares
     * follow_type against 1 and 2, rather than these fields, so changing any of these values also
     * means changing those case labels.
     */
    private int ACTION_GET_IMG = 0;
    private int ACTION_FOLLOW = 1;
    private int ACTION_un_FOLLOW = 2;
    private int ACTION_GET_SB_FLOW = 3;
    private int ACTION_PULL_TO_LOAD = 4;

    /**
     * Runs on the main thread when a list request finishes and reads the shared action_type at
     * that moment; it only redraws from the database. For a page load it keeps the old item count
     * first, e.g. 20 items before page 2 arrives, then scrolls to position 20, the first item
     * after them.
     */
    private Handler flow_handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle=msg.getData();
            switch (action_type){
                case 3:
                    if(bundle!=null){
                        // Only full loads update the total; page loads keep the total from the
                        // last full load.
                        total_length=bundle.getInt("total_length");
                    }
                    SetView();
                    mPullRefreshGridView.onRefreshComplete();
                    break;
                case 4:
                    int index=flowSbDetailAdapter.getCount();
                    SetView();
                    mPullRefreshGridView.onRefreshComplete();
                    gridView.smoothScrollToPosition(index);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ones_flow_layout);

        mContext = this;

        // recieve bundle data from previous activity
        Bundle extraBundle = getIntent().getExtras();
        if (!extraBundle.isEmpty()) {
            userNumber = extraBundle.getString("number");
            userName = extraBundle.getString("name");
            is_followed = extraBundle.getBoolean("followed");
        }

        readPreference();
        // Checked once here; onResume uses this flag to decide whether to fetch at all.
        is_conn = network_is_on();

        flowSbPhotobase = new FlowSbPhotobase(this);

        mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.flow_list);
        gridView = mPullRefreshGridView.getRefreshableView();
        btn_back = (Button) findViewById(R.id.btn_back);

        TextView pageTitle = (TextView) findViewById(R.id.page_title);
        // An empty name is shown as a placeholder in the title.
        String user_name = userName.equals("") ? "佚名" : userName;
        pageTitle.setText(FormatterTime.StringFormatter(user_name) + "的照片漂流");

        btn_follow = (Button) findViewById(R.id.btn_follow);
        //toolbar
        toolbar = (LinearLayout) findViewById(R.id.reply_panel);
        reply_box = (EditText) findViewById(R.id.reply_box);
        btn_reply = (Button) findViewById(R.id.btn_reply);
        actionSheet_panel = (LinearLayout) findViewById(R.id.action_button_panel);
        btn_save = (Button) findViewById(R.id.btn_save);
        btn_delete = (Button) findViewById(R.id.btn_delete);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);

        // The reply toolbar stays hidden until an item asks for it through showTextBox.
        toolbar.setVisibility(View.GONE);

        btn_more = (Button) findViewById(R.id.btn_more);
        btn_more.setVisibility(View.GONE);

        // Following oneself is not offered; otherwise the label names the action a tap would
        // perform.
        if (userNumber.equals(myNumber)) {
            btn_follow.setVisibility(View.GONE);
        } else {
            if (is_followed) {
                btn_follow.setText("取消关注");
            } else {
                btn_follow.setText("关注");
            }
            btn_follow.setVisibility(View.VISIBLE);
        }

        flowSbDetailAdapter = new FlowSbDetailAdapter(this, myNumber,userNumber,callback);
        gridView.setAdapter(flowSbDetailAdapter);
        gridView.setOnScrollListener(this);

        // BOTH lets a pull at the top reload from page 1 and a pull at the bottom fetch the next
        // page.
        mPullRefreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<GridView> refreshView) {
                // Once the adapter reports the end of the list, no request is made and a toast
                // says so instead.
                if (!flowSbDetailAdapter.getLoadEnd()) {
                    PullUpToLoad();
                } else
                    UIToast.showToast(ViewSbFlowsActivity.this, "已经拉到底部", Gravity.CENTER);

                // The spinner is released at once; flow_handler calls onRefreshComplete again when
                // the page arrives.
                mPullRefreshGridView.onRefreshComplete();
            }

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<GridView> refreshView) {
                // Network state is checked anew on each pull, so a connection gained since
                // onCreate is noticed.
                if (network_is_on())
                    RefreshList();
                else {
                    mPullRefreshGridView.onRefreshComplete();
                    UIToast.showToast(ViewSbFlowsActivity.this, "网络不给力");
                }
            }

        });

        btn_back.setOnClickListener(this);
        btn_follow.setOnClickListener(this);
        btn_more.setOnClickListener(this);

        // actionsheet
        btn_save.setOnClickListener(this);
        btn_delete.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

        btn_reply.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_save:
                // 保存到本地
                SavePicture();
                // Save and delete both act on currentIndex, then slide the sheet out.
                actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
                actionSheet_panel.setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_delete:
                DeletePicture();
                actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
                actionSheet_panel.setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_cancel:
                actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
                actionSheet_panel.setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_reply: {
                // 回复结果在 handler 中处理
                String message = reply_box.getText().toString();
                // Empty text is refused locally and never sent.
                if (message.length() > 0) {

                    // A fresh handler per send reads the GetResponse stored under
                    // AppConstants.SOAP_RESPONSE and clears the box only on success, so failed
                    // text stays for resending.
                    Handler myhandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            Bundle b = msg.getData();
                            GetResponse response = (GetResponse) b
                                    .get(AppConstants.SOAP_RESPONSE);

                            if (response.success) {
                                reply_box.setText("");
                                InfoToast.makeText(mContext, "发送成功", Gravity.CENTER, Toast.LENGTH_LONG).show();
                            } else {
                                InfoToast.makeText(mContext, "发送失败", Gravity.CENTER, Toast.LENGTH_LONG).show();
                            }
                        }
                    };

                    // The comment targets lastId, the item last chosen through ReplyMessage.
                    new AddFlowCommend(myNumber, lastId, message, myhandler).start();
                    // The toolbar and keyboard close at once, before the server answers.
                    toolbar.setVisibility(View.GONE);
                    reply_box.clearFocus();
                    ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(reply_box.getWindowToken(),
                            InputMethodManager.RESULT_UNCHANGED_SHOWN);

                } else {
                    InfoToast.makeText(mContext, "输入不能为空", Gravity.CENTER, Toast.LENGTH_LONG).show();
                }
            }
            break;
            case R.id.btn_follow:
                // Chooses by the current is_followed; the flag and label change only in myHandler
                // after a successful reply, so a failed request leaves both as they were.
                if (is_followed)
                    CancelFollowUser(userNumber);
                else
                    FollowUser(userNumber);

                break;
            case R.id.btn_more:
                PullUpToLoad();
                break;

        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // set view
        SetView();

        // With no connection the grid shows only rows already in the database. A positive
        // total_length means a full load has happened before, so the loaded range is fetched
        // again; otherwise page 1 is loaded from scratch.
        if (is_conn) {
            if(total_length>0){
                UpdateCurrenList();
            }else
                RefreshList();
        }
    }

    /**
     * Rebuilds the grid from the database rather than from any response, so the grid shows
     * whatever rows the request threads have stored.
     */
    private void SetView() {
        // 获取当前所有记录,并显示
        img_url = flowSbPhotobase.GetAllImageList();
        // Runs for every list, including an empty one, so the adapter always gets the fresh rows
        // and the old empty view is dropped before a new one may be set.
        if (img_url.size() >= 0) {
            flowSbDetailAdapter.SetListItemAll(img_url, total_length);
            flowSbDetailAdapter.notifyDataSetChanged();

            // 移除之前列表背景
            mPullRefreshGridView.removeView(emptyView);
        }

        // 列表内没有数据的时候
        if (img_url.size() == 0) {
            // A new empty view is set each time the list is found empty, since removeView above
            // has taken the last one out of the layout.
            emptyView = new TextView(this);
            emptyView.setGravity(Gravity.CENTER);
            emptyView.setText("没有新照片");
            mPullRefreshGridView.setEmptyView(emptyView);
        }
    }

    /**
     * The table is not cleared here, so rows of earlier pages stay and SetView shows them with the
     * new page once flow_handler runs.
     */
    private void PullUpToLoad() {
        currentPageIndex++;
        action_type=ACTION_PULL_TO_LOAD;
        getSbFlowList = new GetSbFlowList(this, userNumber,userName,myNumber, 0, currentPageIndex, flow_handler);
        getSbFlowList.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(getSbFlowList!=null)
            myHandler.removeCallbacks(getSbFlowList);
    }

    /**
     * Clears the table before the request so SetView shows only the fresh first page once
     * flow_handler runs.
     */
    private void RefreshList() {
        currentPageIndex = 1;
        flowSbPhotobase.ClearTable();

        action_type=ACTION_GET_SB_FLOW;
        getSbFlowList = new GetSbFlowList(this, userNumber,userName,myNumber, 0, currentPageIndex, flow_handler);
        getSbFlowList.start();
    }

    /**
     * Clears the table and asks again from page 1, passing the adapter's current list length where
     * RefreshList passes 0; currentPageIndex is left as it is, so the next pull-up continues from
     * the page already reached.
     */
    public void UpdateCurrenList() {
        flowSbPhotobase.ClearTable();
        action_type=ACTION_GET_SB_FLOW;
        getSbFlowList = new GetSbFlowList(this, userNumber,userName,myNumber, flowSbDetailAdapter.getListLength(), 1, flow_handler);
        getSbFlowList.start();
    }

    /**
     * Wi-Fi always counts; mobile data counts only when enabled in settings. The result is stored
     * in is_conn as well as returned.
     */
    private boolean network_is_on() {
        if (enable_3g)
            is_conn = new GetWifiState().isWifiConnected(this) || new Get3GState().checkNetworkInfo(this);
        else
            is_conn = new GetWifiState().isWifiConnected(this);

        return is_conn;
    }

    /**
     * Missing keys fall back to empty strings and to mobile data enabled.
     */
    private void readPreference() {
        sharedPreferences = getSharedPreferences(SETTING_PREF, MODE_PRIVATE);
        myNumber = sharedPreferences.getString(myNumberKey, "");
        myName = sharedPreferences.getString(myNicknameKey, "");
        androidId = sharedPreferences.getString(androidIdKey, "");
        enable_3g = sharedPreferences.getBoolean(enable3gKey, true);
    }

    /**
     * follow_type is set before the thread starts, so myHandler knows which label to apply.
     */
    private void FollowUser(String toNumber) {
        follow_type= ACTION_FOLLOW;
        new FollowUser(myNumber, toNumber, myHandler).start();
    }

    private void CancelFollowUser(String toNumber) {
        follow_type= ACTION_un_FOLLOW;
        new CancelFollowUser(myNumber,toNumber, myHandler).start();
    }

    /**
     * Both follow and unfollow replies arrive here; an unsuccessful reply changes nothing.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            GetResponse response = (GetResponse) b
                    .get(AppConstants.SOAP_RESPONSE);

            // Branches on the follow_type set by FollowUser or CancelFollowUser before the request
            // thread started.
            switch (follow_type) {
                case 1:// follow this user
                    if (response.success) {
                        is_followed = true;
                        btn_follow.setText("取消关注");
                    }
                    break;
                case 2:// cancel follow this user
                    if (response.success) {
                        is_followed = false;
                        btn_follow.setText("关注");
                    }
                    break;
                default:

                    break;
            }

        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back event closes the screen; key repeats and other keys return false and
        // are left unhandled here.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            this.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Ending a scroll or starting a touch scroll closes the reply toolbar, its keyboard and
        // the action sheet; a fling leaves them as they are.
        switch (scrollState) {
            // 滚动结束
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                if (toolbar.isShown()) {
                    toolbar.setVisibility(View.INVISIBLE);
                    YoYo.with(Techniques.FadeOut).duration(500).playOn(toolbar);
                    reply_box.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(reply_box.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                }

                if (actionSheet_panel.isShown()) {
                    actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
                    actionSheet_panel.setVisibility(View.INVISIBLE);
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                if (toolbar.isShown()) {
                    YoYo.with(Techniques.FadeOut).duration(500).playOn(toolbar);
                    toolbar.setVisibility(View.INVISIBLE);
                    reply_box.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(reply_box.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                }

                if (actionSheet_panel.isShown()) {
                    actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
                    actionSheet_panel.setVisibility(View.INVISIBLE);
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                break;
        }


    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (flowSbDetailAdapter.getCount() < total_length) {
            if (firstVisibleItem + visibleItemCount >= flowSbDetailAdapter.getCount()) {
            }
        }
    }

    /**
     * Called through showTextBox when an item's reply is tapped. Text is kept when the same item
     * is chosen again and cleared when a different one is, so a draft survives reopening the
     * toolbar for one item.
     */
    private void ReplyMessage(String currentId, String sender) {
        toolbar.setVisibility(View.VISIBLE);
        reply_box.requestFocus();
        if (!currentId.equals(lastId)) {
            reply_box.setText("");
            lastId = currentId;
        }
        String s = sender.equals("") ? "佚名" : sender;
        reply_box.setHint("回复 " + FormatterTime.StringFormatter(s) + ":");

        InputMethodManager inputManager = (InputMethodManager) reply_box
                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(reply_box, 0);
    }

    /**
     * Adapter position chosen for the action sheet; -1 until the first showActionSheet call.
     */
    private int currentIndex=-1;
    private void showActionSheetPanel(int currentIndex) {
        // The slide-in plays only while the sheet is hidden; a second item tap just retargets
        // currentIndex.
        if (!actionSheet_panel.isShown()) {
            actionSheet_panel.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.SlideInUp).duration(500).playOn(actionSheet_panel);
        }
        this.currentIndex=currentIndex;
    }

    private void DeletePicture() {
        flowSbDetailAdapter.deleteItem(currentIndex);
    }

    /**
     * Downloads the chosen item's pic_url with its sender on a DownloadFlowPhoto thread. Result
     * codes 0 and 1 both report a save, 1 with a short toast, and -1 reports a server error; other
     * codes show nothing.
     */
    private void SavePicture() {
        HashMap<String,String> tmp=flowSbDetailAdapter.getItem(currentIndex);
        String picUrl=tmp.get("pic_url").toString();
        String sender=tmp.get("sender").toString();
        Handler handler_download=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                int res=msg.getData().getInt("success");
                switch (res){
                    case 0:
                        InfoToast.makeText(mContext, "已保存到本地", Gravity.CENTER, Toast.LENGTH_LONG).show();
                        break;
                    case -1:
                        InfoToast.makeText(mContext, "服务器工作异常", Gravity.CENTER, Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        InfoToast.makeText(mContext, "已保存到本地", Gravity.CENTER, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        DownloadFlowPhoto downloadFlowPhoto=new DownloadFlowPhoto(sender,picUrl,mContext.getContentResolver(),handler_download);
        downloadFlowPhoto.start();
    }

    /**
     * Implemented by the callback field and handed to FlowSbDetailAdapter.
     */
    public static interface ToolbarCallback{
        void showTextBox(String currentId,String sender);
        void showActionSheet(int index);
        void loadMore();
    }
}
