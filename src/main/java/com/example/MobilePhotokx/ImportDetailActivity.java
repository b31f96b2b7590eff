/*
 * Shows the photos one contact has sent, in a pull-to-refresh grid, with controls to add the
 * contact as a friend, set a remark, block them, reply to a photo, and save or delete a selected
 * photo. Contact fields come from the launching intent's extras. onResume or a pull-down starts
 * GetImage, whose reply reaches myHandler, which rebuilds the adapter. The adapter gets the action
 * sheet panel and commendCallback; the sheet's buttons then act on the adapter's selected index,
 * and commendCallback opens the reply toolbar. Each background request reports back through a
 * Handler, and scrolling hides the toolbar and the sheet.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.example.MobilePhotokx.adapter.ImportDetailAdapter;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.controltool.PullToRefreshBase;
import com.example.MobilePhotokx.controltool.PullToRefreshGridView;
import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.database.NetworkPhotoBase;
import com.example.MobilePhotokx.soaptool.AddFriend;
import com.example.MobilePhotokx.soaptool.DeletePictureOrDownload;
import com.example.MobilePhotokx.soaptool.DownloadFlowPhoto;
import com.example.MobilePhotokx.soaptool.GetImage;
import com.example.MobilePhotokx.soaptool.ReplyMessage;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.tools.Logger;

import java.util.HashMap;

/**
 * The activity is the click listener for every button and the grid's scroll listener, so onClick
 * and onScrollStateChanged handle all user input apart from pulls and dialogs.
 */
public class ImportDetailActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener {

    /**
     * Passed to ImportDetailAdapter; the activity's implementation opens the reply toolbar for the
     * thumbnail path it receives.
     */
    public interface CommendCallback {
        public void commendPhoto(String thumbPath);
    }

    private Context mContext;

    private SharedPreferences sharedPreferences;
    /**
     * The preference file and key that hold this device's id; machineId falls back to an empty
     * string when nothing is stored.
     */
    private String SETTING_PREF = "Setting_Pref";
    private String androidIdKey = "my_androidId";

    private ImportListbase importListbase;
    /**
     * machineId is this device's id and is sent with add-friend, reply and delete requests;
     * userMachineID is the contact's id from the extras.
     */
    private String machineId;
    private String userName;
    private String userNumber;
    private String userMachineID;
    private String myNumber;
    private String userRemark;
    /**
     * "0" means not yet a friend: the add button shows instead of the remark button. The value is
     * also passed to the block dialog.
     */
    private String is_friend;
    /**
     * Together with a non-empty userMachineID, this flag from the extras decides whether onResume
     * refreshes automatically.
     */
    private boolean is_conn=false;

    private Button btn_back;
    private Button btn_add;
    private Button btn_ignore;
    private Button btn_setRemark;
    private Button btn_save;
    private Button btn_delete;
    private Button btn_cancel;
    private TextView list_textview;
    private TextView emptyView;
    private PullToRefreshGridView mPullRefreshGridView;
    private GridView gridView;

    private ImportDetailAdapter importDetailAdapter;
    private GetImage getImage;
    private AddFriend addFriend;

    private LinearLayout actionSheet_panel;
    private LinearLayout toolbar;
    private EditText reply_box;
    private Button btn_reply;

    private ViewShareImageListener viewShareImageListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_detail_layout);
        Bundle extraBundle = getIntent().getExtras();
        if (!extraBundle.isEmpty()) {
            userName = extraBundle.getString("name");
            userNumber = extraBundle.getString("number");
            is_friend = extraBundle.getString("is_friend");
            userRemark = extraBundle.getString("user_remark");
            userMachineID = extraBundle.getString("machine_id");
            myNumber = extraBundle.getString("bsq_number");
            is_conn = extraBundle.getBoolean("is_conn");
            Logger.e("userNum",userNumber+is_conn);

        }
        mContext = this;
        importListbase = new ImportListbase(this);
        sharedPreferences = getSharedPreferences(SETTING_PREF, MODE_PRIVATE);
        machineId = sharedPreferences.getString(androidIdKey, "");

        list_textview = (TextView) findViewById(R.id.imprt_list_name);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_add = (Button) findViewById(R.id.addFriend);
        btn_setRemark = (Button) findViewById(R.id.setRemark);
        btn_ignore = (Button) findViewById(R.id.btn_ignore);

        //ACTION SHEET
        actionSheet_panel = (LinearLayout) findViewById(R.id.action_button_panel);
        btn_save = (Button) findViewById(R.id.btn_save);
        btn_delete = (Button) findViewById(R.id.btn_delete);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);

        //TOOLBAR
        toolbar = (LinearLayout) findViewById(R.id.reply_panel);
        reply_box = (EditText) findViewById(R.id.reply_box);
        btn_reply = (Button) findViewById(R.id.btn_reply);
        // setWidth takes pixels, so the reply box is 150 px narrower than the screen; a 1080 px
        // wide display gives a 930 px box.
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        reply_box.setWidth(screenWidth - 150);
        // The reply toolbar stays hidden until commendCallback opens it for a photo.
        toolbar.setVisibility(View.GONE);

        mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.detail_list);
        gridView = mPullRefreshGridView.getRefreshableView();

        // The adapter keeps the action sheet panel and the callback; the activity later reads the
        // adapter's selected index when a sheet button is clicked.
        importDetailAdapter = new ImportDetailAdapter(actionSheet_panel, this, userNumber, machineId, myNumber, commendCallback);
        gridView.setAdapter(importDetailAdapter);
        gridView.setOnScrollListener(this);

        btn_back.setOnClickListener(this);
        btn_add.setOnClickListener(this);
        btn_setRemark.setOnClickListener(this);
        btn_ignore.setOnClickListener(this);
        btn_save.setOnClickListener(this);
        btn_delete.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        btn_reply.setOnClickListener(this);

        // An empty name falls back to a fixed placeholder title.
        if (userName.length() > 0) {
            list_textview.setText(userName);
        } else {
            list_textview.setText("佚名");
        }
        if (is_friend.equals("0")) {
            btn_add.setVisibility(View.VISIBLE);
            btn_setRemark.setVisibility(View.GONE);
        } else {
            btn_add.setVisibility(View.GONE);
            btn_setRemark.setVisibility(View.VISIBLE);
            // The remark is shown in brackets, for example "Tom" becomes "[Tom]"; an empty remark
            // shows a placeholder label instead.
            if (userRemark.equals("")) {
                btn_setRemark.setText("[备注]");
            } else {
                btn_setRemark.setText("[" + userRemark + "]");
            }
        }

        // Only a pull-down does anything. It sets is_manual so that the completed refresh shows a
        // success toast; pull-up is left empty.
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                is_manual = true;
                RefreshList();

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {

            }
        });

        emptyView = new TextView(this);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextColor(getResources().getColor(R.color.list_left));
        emptyView.setText("没有新照片");
        // MATCH_PARENT on both sides. setEmptyView shows this label only while the
        // adapter has no items.
        addContentView(emptyView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        gridView.setEmptyView(emptyView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume with a known contact machine id and is_conn set starts a fetch.
        // setRefreshing shows the indicator first, and myHandler hides it when the reply arrives.
        if (!userMachineID.equals("") && (is_conn)) {
            mPullRefreshGridView.setRefreshing();
            RefreshList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // removeCallbacks drops any pending posts of these runnables from myHandler's queue.
        if (getImage != null) {
            myHandler.removeCallbacks(getImage);
        }
        if (addFriend != null) {
            myHandler.removeCallbacks(addFriend);
        }
    }

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * its messages are handled there and may touch views.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is shared by GetImage and AddFriend and routes on the message: only
            // GetImage sends a SOAP_RESPONSE, so each reply is handled as the action it answers.
            switch (msg.getData().containsKey(AppConstants.SOAP_RESPONSE) ? ACTION_GET_IMG : ACTION_ADD_FRIEND) {
                // A fresh adapter replaces the old one, which also resets any selection held by
                // the previous adapter. The indicator then stops. The toast shows only if
                // is_manual was set; nothing in this class sets it back to false.
                case 0:
                    importDetailAdapter = new ImportDetailAdapter(actionSheet_panel, ImportDetailActivity.this, userNumber, machineId, myNumber, commendCallback);
                    gridView.setAdapter(importDetailAdapter);
                    mPullRefreshGridView.onRefreshComplete();
                    if (is_manual) {
                        UIToast.showToast(ImportDetailActivity.this, "刷新成功", Gravity.CENTER, Toast.LENGTH_SHORT);
                    }
                    break;
                // The Exist codes are 1 for added, -1 for already a friend, 0 for failed and -2
                // for no such number; any other value is ignored without feedback.
                case 1:
                    Bundle b = msg.getData();
                    int result = b.getInt("Exist");
                    switch (result) {
                        case 1:
                            String nickName = b.getString("NickName");
                            // On success the friend is stored locally with the returned nickname,
                            // and the add button gives way to the remark button.
                            importListbase.insertNewFriend(nickName, userNumber, "0", "");
                            btn_add.setVisibility(View.GONE);
                            btn_setRemark.setVisibility(View.VISIBLE);
                            UIToast.showToast(getApplicationContext(), "已加对方为好友", Gravity.CENTER, Toast.LENGTH_LONG);
                            break;
                        case -1:
                            UIToast.showToast(getApplicationContext(), "您已添加此人为好友", Gravity.CENTER, Toast.LENGTH_LONG);
                            break;
                        case 0:
                            UIToast.showToast(getApplicationContext(), "添加失败", Gravity.CENTER, Toast.LENGTH_LONG);
                            break;
                        case -2:
                            UIToast.showToast(getApplicationContext(), "此号不存在", Gravity.CENTER, Toast.LENGTH_LONG);
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * action_type records the last action started; the two constants match case labels 0 and 1 in
     * myHandler.
     */
    private int action_type = 0;
    private int ACTION_GET_IMG = 0;
    private int ACTION_ADD_FRIEND = 1;
    private boolean is_manual = false;

    /**
     * Each call builds a new GetImage and keeps it in the field, so onPause can remove its pending
     * posts from myHandler.
     */
    private void RefreshList() {
        action_type = ACTION_GET_IMG;
        getImage = new GetImage(this, myNumber, userMachineID, userNumber, userName, myHandler);
        getImage.start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            //ACTION SHEET
            case R.id.btn_save: {
                // The selected index comes from the adapter; the item is a map whose pic_url and
                // fromNumber entries drive the download.
                int selected = importDetailAdapter.getSelectedIndex();
                HashMap<String, Object> map = (HashMap<String, Object>) importDetailAdapter.getItem(selected);
                String url = (String) map.get("pic_url");
                String r_number;
                int item_type = importDetailAdapter.getItemViewType(selected);
                // Every row comes from NetworkPhotoBase, which keeps the sender under fromNumber
                // whatever the item view type.
                if (item_type == 1) {
                    r_number = (String) map.get("fromNumber");

                } else {
                    r_number = (String) map.get("fromNumber");
                }

                // The download starts first, then the sheet slides out without waiting for the
                // result.
                SavePicture(r_number, url);
                actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(ImportDetailActivity.this, R.anim.slide_out_to_bottom));
                actionSheet_panel.setVisibility(View.INVISIBLE);
            }
            break;

            case R.id.btn_delete: {
                // DeletePicture must run before deleteItem because it looks up the item by this
                // index; after removal the index would point at another photo or past the end.
                int selected = importDetailAdapter.getSelectedIndex();
                DeletePicture(selected);
                importDetailAdapter.deleteItem(selected);
                actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(ImportDetailActivity.this, R.anim.slide_out_to_bottom));
                actionSheet_panel.setVisibility(View.INVISIBLE);
            }
            break;

            case R.id.btn_cancel: {
                actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(ImportDetailActivity.this, R.anim.slide_out_to_bottom));
                actionSheet_panel.setVisibility(View.INVISIBLE);
            }
            break;

            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_reply: {
                // Empty input is rejected with a toast. Otherwise ReplyMessage reports a
                // GetResponse under SOAP_RESPONSE to a one-off handler. The box is cleared only on
                // success, so the text of a failed reply stays for another try.
                String reply_msg = reply_box.getText().toString();
                if (reply_msg.length() > 0) {
                    Handler myhandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {

                            Bundle b = msg.getData();
                            GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
                            if (response.success == false) {
                                UIToast.showToast(mContext, "发送失败", Gravity.CENTER, Toast.LENGTH_LONG);
                            } else {
                                UIToast.showToast(mContext, "发送成功", Gravity.CENTER, Toast.LENGTH_LONG);
                                reply_box.setText("");
                            }
                        }
                    };
                    ReplyMessage replyMessage = new ReplyMessage(machineId, myNumber, userNumber, reply_msg, myhandler);
                    replyMessage.start();
                    // The toolbar closes and the keyboard is dismissed right away, before the send
                    // result arrives.
                    toolbar.setVisibility(View.GONE);
                    reply_box.clearFocus();
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);
                } else {
                    UIToast.showToast(mContext, "输入不能为空", Gravity.CENTER, Toast.LENGTH_LONG);
                }

            }
            break;

            case R.id.setRemark: {
                // When the dialog returns, the listener updates the field, the local database and
                // the button label, using the same bracket rule as onCreate.
                SetRemarkNameDialog setRemarkNameDialog = new SetRemarkNameDialog(this, userRemark, userNumber, machineId);
                SetNameListener setNameListener = new SetNameListener() {
                    @Override
                    public void displayName(String input) {
                        userRemark = input;
                        importListbase.SetRemarkName(userNumber, userRemark);
                        if (userRemark.equals("")) {
                            btn_setRemark.setText("[备注]");
                        } else {
                            btn_setRemark.setText("[" + userRemark + "]");
                        }
                    }
                };
                setRemarkNameDialog.setDialogListener(setNameListener);
                setRemarkNameDialog.showDialog();
            }
            break;

            case R.id.addFriend:
                // The result arrives in myHandler under "Exist", which takes the add-friend
                // branch.
                action_type = ACTION_ADD_FRIEND;
                addFriend = new AddFriend(machineId, userNumber, "", myHandler);
                addFriend.start();
                break;
            case R.id.btn_ignore:
                // The dialog gets the friendship flag, this device's id and the contact's number
                // for the blocking request.
                TextWebDialog textDialog = new TextWebDialog(ImportDetailActivity.this,
                        "屏蔽后不会再收到对方的照片。",
                        is_friend, machineId, userNumber);
                textDialog.showDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Reply codes 0 and 1 both report a successful save, with a long and a short toast; -1 reports
     * a server error, and any other code shows nothing. The content resolver is handed to the
     * downloader.
     */
    private void SavePicture(String sender, String url) {
        Handler handler_download = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                int res = b.getInt("success");
                switch (res) {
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
        DownloadFlowPhoto downloadFlowPhoto = new DownloadFlowPhoto(sender, url, mContext.getContentResolver(), handler_download);
        downloadFlowPhoto.start();
    }

    /**
     * The item is captured as final before the adapter removes it, so the handler can still read
     * its pic_url once the server replies.
     */
    private void DeletePicture(int index) {
        final HashMap<String, Object> item = (HashMap<String, Object>) importDetailAdapter.getItem(index);
        // This local handler shadows the field myHandler, so the delete reply never reaches the
        // shared handler. Any message it gets removes the local NetworkPhotoBase record for
        // pic_url, whatever the message holds.
        Handler myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                NetworkPhotoBase networkPhotoBase = new NetworkPhotoBase(mContext);
                networkPhotoBase.deletePic((String) item.get("pic_url"));

            }
        };
        // The server delete is sent with this device's id, the sender's number, the picture url
        // and mode 1.
        DeletePictureOrDownload deletePicture = new DeletePictureOrDownload(machineId, (String) item.get("fromNumber"), (String) item.get("pic_url"), 1, myHandler);
        deletePicture.start();
    }

    /**
     * Only the first back press, with repeat count 0, finishes the activity. Held repeats and
     * other keys return false without calling super.onKeyDown.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returned = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            ImportDetailActivity.this.finish();
            returned = true;
        }
        return returned;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        // Idle and touch-scroll both close the reply toolbar with a fade, dismiss the keyboard and
        // slide out the action sheet; a fling changes nothing. The isShown checks let each hide
        // run only once.
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                if (toolbar.isShown()) {
                    toolbar.setVisibility(View.INVISIBLE);
                    YoYo.with(Techniques.FadeOut).duration(500).playOn(toolbar);
                    reply_box.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);
                }
                if (actionSheet_panel.isShown()) {
                    actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(ImportDetailActivity.this, R.anim.slide_out_to_bottom));
                    actionSheet_panel.setVisibility(View.INVISIBLE);
                }

                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                if (toolbar.isShown()) {
                    YoYo.with(Techniques.FadeOut).duration(500).playOn(toolbar);
                    toolbar.setVisibility(View.INVISIBLE);
                    reply_box.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(reply_box.getWindowToken(), 0);
                }
                if (actionSheet_panel.isShown()) {
                    actionSheet_panel.setAnimation(AnimationUtils.loadAnimation(ImportDetailActivity.this, R.anim.slide_out_to_bottom));
                    actionSheet_panel.setVisibility(View.INVISIBLE);
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

                break;
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * The thumbnail path the toolbar was last opened for; it starts as null, so the first opening
     * always clears the box.
     */
    private String lastReplyUrl = null;

    private CommendCallback commendCallback = new CommendCallback() {
        @Override
        public void commendPhoto(String thumb_path) {
            showToolBar(thumb_path);
        }
    };

    /**
     * A draft is kept when reopening for the same photo and cleared for a different one. For
     * example, opening for a.jpg clears the box, reopening for a.jpg keeps the typed text, and
     * opening for b.jpg clears it again.
     */
    private void showToolBar(String thu_path) {
        toolbar.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.FadeIn).duration(500).playOn(toolbar);
        reply_box.requestFocus();
        if (!thu_path.equals(lastReplyUrl)) {
            reply_box.setText("");
            lastReplyUrl = thu_path;
        }
        // The hint names the contact's number; the soft keyboard is then requested for the focused
        // box.
        reply_box.setHint("回复 " + userNumber + ":");
        InputMethodManager inputManager = (InputMethodManager) reply_box.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(reply_box, 0);
    }
}
