/*
 * Lets the user pick friends from a list, or mark the photo as a flow photo, and then send one
 * photo or a multi-photo selection to them. onCreate reads the intent extras and the saved
 * settings, builds the friend list through ListUserAdapter and wires the buttons, and onClick
 * handles each button. On confirm, control goes one of four ways: to LeaveMessageActivity when a
 * message is wanted, to a nickname dialog when none is saved, to MultiProgressDialog in multi
 * mode, or, for one photo, to sendPhoto, SendandFlowPhoto or FlowPhoto. sendPhoto and
 * SendandFlowPhoto first run VerificationBeforeSend and finish the work in a Handler. The fields
 * receiver, pic_info and Is_sent are shared between these steps.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.example.MobilePhotokx.adapter.ListUserAdapter;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.soaptool.AddFriend;
import com.example.MobilePhotokx.soaptool.MultiFlowPhoto;
import com.example.MobilePhotokx.soaptool.MultiUploadImage;
import com.example.MobilePhotokx.soaptool.SendFlowPhoto;
import com.example.MobilePhotokx.soaptool.UploadImage;
import com.example.MobilePhotokx.soaptool.VerificationBeforeSend;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.task.ThreadPoolManage;
import com.example.MobilePhotokx.webtool.GetEXIF;
import com.example.MobilePhotokx.webtool.PicNetUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ListActivity extends Activity implements View.OnClickListener {

    /**
     * Set in readPreference. editor is fetched again from it before each write.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    /**
     * File name and keys of the settings that readPreference loads. The checkbox listener and
     * SetNickName write has_message and the nickname back to the same file.
     */
    private String SETTING_PREF = "Setting_Pref";
    private String myNumberKey = "my_number";
    private String myNicknameKey = "my_nickname";
    private String myMoneyKey = "my_money";
    private String androidIdKey = "my_androidId";
    private String hasMessageKey = "has_message";
    private String set_flow = "enable_flow";

    private Button btn_back;
    private Button btn_edit;
    private Button btn_confirm;
    private Button btn_add;
    private CheckBox chx_message;
    private CheckBox flow_chx;
    private LinearLayout flow_line;
    private ListView listView;
    private EditText editText;    //用户输入对方id

    private String number = "";   //本地用户id
    private String nickname = "";  //本地用户名
    private String androidId;
    private HashMap<String, Object> pic_info; //发送图片时的exif信息
    /**
     * Loaded from the saved setting and changed by chx_message. It picks the confirm label and
     * whether confirm opens LeaveMessageActivity.
     */
    private boolean has_message = false;
    /**
     * Starts false at each creation. When true, confirm counts as having a recipient even with no
     * friend ticked.
     */
    private boolean photo_is_flow = false;
    /**
     * Replaced on confirm by the adapter's selection. Each entry is a map whose "user_number"
     * removeSender matches, and the verification step can shrink it before upload.
     */
    private ArrayList<HashMap<String, Object>> receiver = new ArrayList<HashMap<String, Object>>();
    private GetEXIF getEXIF;  //获取图片exif信息
    private String picPath;   //选中图片存储路径
    private ListUserAdapter listViewAdapter;
    private ImportListbase importListbase;
    /**
     * Given to the adapter once in onCreate and not changed here.
     */
    private boolean Is_edit = false;
    /**
     * Guards against repeated sends. It is set false when VerificationBeforeSend starts, and set
     * true again after a successful SendandFlowPhoto, or in sendRefused when nothing was sent.
     */
    private boolean Is_sent = true;//防止重复发送
    /**
     * Never reassigned, so "source" is always 1 when going back.
     */
    private int source = 1;
    private boolean focus_editbox = false;
    /**
     * Defaults to true when the setting is absent. When false, the flow row is hidden.
     */
    private boolean enable_flow;

    //多选相册拓展
    private boolean multi_select = true;
    /**
     * multi_select starts true, so an intent without extras runs in multi mode with this empty
     * list.
     */
    private ArrayList<Object> select_list = new ArrayList<Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.userlist_layout);

        //获取传递过来的图片路径或多选列表
        Bundle extraBundle = getIntent().getExtras();

        // "multi_select" decides which extra is read. getBoolean gives false when the key is
        // absent, so a missing flag means single-photo mode. The unused field keeps its default:
        // picPath null, or an empty select_list. Without any extras the defaults stay too.
        if (extraBundle != null && !extraBundle.isEmpty()) {
            multi_select = extraBundle.getBoolean("multi_select");
            if (!multi_select) {
                picPath = extraBundle.getString("pic_path");
            } else
                select_list = (ArrayList<Object>) (extraBundle.get("select_list"));
        }

        // Created before any send because single-photo sends read pic_info through it.
        getEXIF = new GetEXIF(this);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_edit = (Button) findViewById(R.id.btn_edit);
        listView = (ListView) findViewById(R.id.friend_list);
        chx_message = (CheckBox) findViewById(R.id.mess_checkbox);
        btn_confirm = (Button) findViewById(R.id.button_confirm);
        editText = (EditText) findViewById(R.id.buddy_id);
        btn_add = (Button) findViewById(R.id.btn_add);
        flow_line = (LinearLayout) findViewById(R.id.flow_line);
        flow_chx = (CheckBox) findViewById(R.id.flow_checkbox);

        Log.e("btn_width", "" + source);
        // Must run before the adapter is built and before the flow and message checks below, since
        // those use androidId, number, enable_flow and has_message.
        readPreference();

        //打开好友列表数据库
        importListbase = new ImportListbase(this);

        // Placeholder. The real list is taken from the adapter each time confirm is pressed.
        receiver = new ArrayList<HashMap<String, Object>>();
        listViewAdapter = new ListUserAdapter(this, androidId, listView, Is_edit, number);
        listView.setAdapter(listViewAdapter);

        btn_back.setOnClickListener(this);
        btn_edit.setOnClickListener(this);
        btn_add.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);

        //未启用漂流时隐藏漂流选项
        if (enable_flow) {
            // Both controls keep photo_is_flow in step: the checkbox through its listener, and the
            // row click in onClick, which flips the field and re-checks the box.
            flow_chx.setChecked(photo_is_flow);
            flow_chx.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    photo_is_flow = isChecked;
                }
            });
            flow_line.setOnClickListener(this);
        } else
            flow_line.setVisibility(View.GONE);


        //check预留留言
        chx_message.setChecked(has_message);
        // The saved state is applied before the listener is attached, so this initial setChecked
        // writes nothing back to the preferences.
        UpdateText();
        chx_message.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                        has_message = isChecked;
                        // Each toggle is saved at once with commit, so the choice carries over to
                        // the next time the screen opens.
                        editor = sharedPreferences.edit();
                        editor.putBoolean(hasMessageKey, has_message);
                        editor.commit();
                        UpdateText();
                    }
                });
    }

    /**
     * "确  认" means the next step is the message screen. "发  送" means confirm sends directly.
     */
    private void UpdateText() {
        if (has_message)
            btn_confirm.setText("确  认");
        else
            btn_confirm.setText("发  送");
    }

    /**
     * Missing keys give empty strings for number, nickname and androidId. An empty nickname later
     * sends confirm to SetNickName instead of sending.
     */
    private void readPreference() {
        sharedPreferences = getSharedPreferences(SETTING_PREF, MODE_PRIVATE);
        number = sharedPreferences.getString(myNumberKey, "");
        nickname = sharedPreferences.getString(myNicknameKey, "");
        androidId = sharedPreferences.getString(androidIdKey, "");
        has_message = sharedPreferences.getBoolean(hasMessageKey, false);
        enable_flow = sharedPreferences.getBoolean(set_flow, true);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                //返回预览界面
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                if (multi_select) {
                    Intent intent = new Intent(ListActivity.this, DisplayMultiPhotoActivity.class);
                    intent.putExtra("select_list", select_list);
                    startActivity(intent);
                    finish();
                } else {
                    Intent i = new Intent(ListActivity.this, DisplayPhotoActivity.class);
                    i.putExtra("pic_path", picPath);
                    i.putExtra("source", source);
                    startActivity(i);
                    finish();
                }
                break;
            case R.id.btn_edit:
                // Setting the adapter again makes the ListView reload from it after ClearData.
                listViewAdapter.ClearData();
                listView.setAdapter(listViewAdapter);
                break;

            case R.id.flow_line:
                // setChecked fires the checkbox listener, which stores the same value again, so
                // the field and the box agree.
                photo_is_flow = !photo_is_flow;
                flow_chx.setChecked(photo_is_flow);
                break;

            //对方id添加按钮
            case R.id.btn_add:
                // AddUser only starts the lookup, so the keyboard is hidden here before any result
                // comes back.
                AddUser();
                //清除EditText焦点
                editText.clearFocus();
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                break;

            //发送照片
            case R.id.button_confirm:

                receiver = listViewAdapter.getSender();
                //用户是否选择了好友
                boolean select_person;
                // Flow alone counts as a choice. For example, zero friends with flow checked goes
                // on, while zero friends without flow shows "未选用户".
                if (receiver.size() > 0 || photo_is_flow)
                    select_person = true;
                else
                    select_person = false;


                if (select_person) {
                    //是否预留留言
                    if (has_message) {
                        // Sending continues in LeaveMessageActivity. onActivityResult closes this
                        // screen unless it returns "finish" as false.
                        Intent j = new Intent(this, LeaveMessageActivity.class);
                        j.putExtra("receiver", receiver);
                        if (multi_select) {
                            j.putExtra("pic_list", select_list);
                        } else
                            j.putExtra("pic_path", picPath);

                        j.putExtra("to_flow", photo_is_flow);
                        j.putExtra("multi", multi_select);
                        this.startActivityForResult(j, 0);
                    } else {
                        // With no nickname saved, only the dialog is shown. The send does not
                        // resume, so the user must press confirm again after naming.
                        if (nickname.length() > 0) {
                            // The button is disabled to stop double taps. On the single-photo
                            // path, only sendRefused enables it again.
                            btn_confirm.setText("发送中...");
                            btn_confirm.setEnabled(false);
                            //进入多选发送模式
                            if (multi_select) {
                                // Multi mode sends with an empty message through the dialog and
                                // closes the screen once it reports that sending is done.
                                MultiProgressDialog progressDialog = new MultiProgressDialog(ListActivity.this
                                        , select_list, androidId, number, receiver, photo_is_flow, "");
                                progressDialog.setListener(new ProgressListener() {

                                    @Override
                                    public void finishSending() {
                                        Toast toast = InfoToast.makeText(ListActivity.this, "发送完毕", Gravity.CENTER, Toast.LENGTH_LONG);
                                        toast.show();
                                        finish();
                                    }
                                });
                                progressDialog.OpenDialog();
                            } else {
                                // EXIF is read here, with 0L, because SendandFlowPhoto and
                                // FlowPhoto both need its "orientation" value.
                                pic_info = getEXIF.getEXIF(picPath, 0L);
                                // Cases: friends and flow use SendandFlowPhoto, friends only use
                                // sendPhoto(""), and flow only uses FlowPhoto(""). Neither is
                                // ruled out by select_person.
                                if (receiver.size() > 0) {
                                    if (photo_is_flow)
                                        SendandFlowPhoto();
                                    else
                                        sendPhoto("");
                                } else {
                                    if (photo_is_flow)
                                        FlowPhoto("");
                                }
                            }
                        } else
                            SetNickName();

                    }
                } else {
                    //提示用户未选用户
                    Toast toast = InfoToast.makeText(this, "未选用户", Gravity.CENTER, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
        }
    }

    /**
     * Asks for a nickname. The listener keeps it both in the field and in the preferences, so
     * later confirms skip the dialog.
     */
    private void SetNickName() {

        SetNickNameDialog setNickNameDialog = new SetNickNameDialog(this, "");
        SetNameListener listener = new SetNameListener() {

            @Override
            public void displayName(String NickName) {
                nickname = NickName;

                //将昵称写入配置
                editor = sharedPreferences.edit();
                editor.putString(myNicknameKey, nickname);
                editor.commit();
            }
        };
        setNickNameDialog.setDialogListener(listener);
        setNickNameDialog.showDialog();
    }

    /**
     * Runs VerificationBeforeSend on receiver. Its reply reaches myhandler1, which either refuses
     * through sendRefused or uploads to the remaining friends and also sends the flow photo.
     */
    private void SendandFlowPhoto() {
        final Handler myhandler1 = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                String money = (String) b.get("Money");
                Log.e("money", money);
                // Continues only when the "Money" reply contains neither failure phrase. On a
                // failure that text is shown and the button can send again.
                if (!money.contains("您的金币余额不足") && !money.contains("服务器获取失败")) {
                    // Each number in "Check" is taken out of receiver before upload. For example,
                    // receivers A, B and C with Check [B] upload to A and C only.
                    ArrayList<String> list = b.getStringArrayList("Check");
                    if (list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            String number = list.get(i);
                            removeSender(number);
                        }
                    }


                    // The image is encoded once with the EXIF orientation and shared by both
                    // uploads.
                    String imgStr = new PicNetUtil().bitmapToString(picPath, pic_info.get("orientation").toString());
                    // Removal can leave no friends. The flow photo is still sent in that case.
                    if (receiver.size() > 0) {
                        //发送给联系人
                        MultiUploadImage multiimg = new MultiUploadImage(androidId, pic_info, receiver, "", imgStr);
                        multiimg.start();
                    }

                    //发送漂流照片
                    MultiFlowPhoto flowPhoto = new MultiFlowPhoto(number, "", imgStr);
                    ThreadPoolManage.getInstance().getPool().execute(flowPhoto);

                    Is_sent = true;
                    Toast toast = InfoToast.makeText(ListActivity.this, "已发送", Gravity.CENTER, Toast.LENGTH_LONG);
                    toast.show();
                    finish();
                } else
                    sendRefused(money);

            }
        };

        if (Is_sent) {
            //发送前预先要先验证号码密码及金币情况
            VerificationBeforeSend test = new VerificationBeforeSend(ListActivity.this, androidId, number, receiver, myhandler1);
            test.start();
            Is_sent = false;
        } else {
            Toast t = Toast.makeText(this, "点击太频繁了", Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }
    }

    /**
     * Friend-only send with the same verification step. The outer handler checks the "Money"
     * reply, and the inner one reports the upload result.
     */
    private void sendPhoto(final String message) {
        final Handler myhandler1 = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                String money = (String) b.get("Money");
                Log.e("money", money);
                if (!money.contains("您的金币余额不足") && !money.contains("服务器获取失败")) {
                    ArrayList<String> list = b.getStringArrayList("Check");
                    if (list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            String number = list.get(i);
                            removeSender(number);
                        }
                    }
                    if (receiver.size() > 0) {
                        // Gets the upload result, which may arrive after the activity has
                        // finished. It shows "发送成功" or the server's result text.
                        Handler handler = new Handler() {

                            @Override
                            public void handleMessage(Message msg) {
                                Bundle b = msg.getData();
                                GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
                                String res_str = "发送成功";
                                if (!response.success) {
                                    res_str = response.result;
                                }
                                UIToast.showToast(ListActivity.this, res_str, Gravity.CENTER, Toast.LENGTH_LONG);
                            }
                        };
                        //获取照片信息
                        if (pic_info == null)
                            pic_info = getEXIF.getEXIF(picPath, 0L);//获取图片信息
                        UploadImage upload_image = new UploadImage(pic_info, androidId, receiver, message, handler
                        );

                        // Uses the shared pool instead of its own thread, unlike MultiUploadImage
                        // above.
                        ThreadPoolManage.getInstance().getPool().execute(upload_image);      //Non-blocking
                    } else {
                        // Every receiver was dropped by the check, so nothing is sent.
                        sendRefused("发送失败");
                        return;
                    }

                    // Shown as soon as the upload is queued, without waiting for the inner
                    // handler's result.
                    UIToast.showToast(ListActivity.this, "已发送", Gravity.CENTER, Toast.LENGTH_LONG);
                    finish();
                } else
                    sendRefused(money);

            }
        };

        // Same guard as SendandFlowPhoto. It is reset by sendRefused when nothing was sent.
        if (Is_sent) {
            //发送前预先要先验证号码密码及金币情况
            VerificationBeforeSend test = new VerificationBeforeSend(ListActivity.this, androidId, number, receiver, myhandler1);
            test.start();
            Is_sent = false;
        } else {
            UIToast.showToast(ListActivity.this, "点击太频繁了", Toast.LENGTH_LONG);
        }
    }

    /**
     * Sends the flow photo straight away. It runs no VerificationBeforeSend and does not check
     * Is_sent.
     */
    private void FlowPhoto(String message) {
        final Handler handler_flow = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);

                // Only a result of "1" gives feedback. Any other reply is silent.
                if (response.result.equals("1")) {
                    Log.e("send", "photo success");
                    UIToast.showToast(ListActivity.this, "漂流照片发送成功", Gravity.CENTER, Toast.LENGTH_LONG);
                }
            }
        };

        // Needs pic_info set beforehand. onClick reads it just before calling this method.
        String ori = pic_info.get("orientation").toString();
        SendFlowPhoto send_flow_photo = new SendFlowPhoto(number, picPath, message, ori, handler_flow);
        ThreadPoolManage.getInstance().getPool().execute(send_flow_photo);

        // Closes the screen only when the photo goes to flow alone. Other callers would leave it
        // open.
        if (receiver.size() == 0 && photo_is_flow == true) {
            UIToast.showToast(ListActivity.this, "已发送", Gravity.CENTER, Toast.LENGTH_LONG);
            finish();
        }
    }

    /**
     * Nothing was sent: shows why and lets the button send again.
     */
    private void sendRefused(String text) {
        // Resets the guard and the button, so the user can confirm again after the reason is
        // shown.
        Is_sent = true;
        UIToast.showToast(ListActivity.this, text, Gravity.CENTER, Toast.LENGTH_LONG);
        btn_confirm.setEnabled(true);
        UpdateText();
    }

    /**
     * Removes only the first entry whose "user_number" equals number. The break stops the loop, so
     * a duplicate stays in the list.
     */
    private void removeSender(String number) {
        for (int i = 0; i < receiver.size(); i++) {
            if (receiver.get(i).get("user_number").equals(number)) {
                receiver.remove(i);
                break;
            }
        }
    }

    /**
     * requestCode and resultCode are not checked. A missing "finish" extra counts as true and
     * closes the screen.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean res = data.getBooleanExtra("finish", true);
        if (res)
            finish();
    }

    private void AddUser() {
        // The number is read when the button is pressed, and the handler uses that value to save
        // the friend.
        final String add_number = editText.getText().toString();
        Handler myHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                Toast toast;
                // 1 means the friend was found and NickName was returned, -2 means no such number
                // and 0 means the add failed. Bundle.getInt gives 0 for a missing key, so that
                // case shows "添加失败", and other codes show nothing.
                int result = b.getInt("Exist");
                switch (result) {
                    case 1:
                        String nickName = b.getString("NickName");
                        // The friend is saved in the local database and added to the adapter, then
                        // the list scrolls to the end to show the new row.
                        importListbase.insertNewFriend(nickName, add_number, "0", "");
                        listViewAdapter.addData(nickName, add_number);
                        listViewAdapter.notifyDataSetChanged();
                        editText.setText("");
                        editText.setHint("请输入对方倍视亲号");

                        toast = InfoToast.makeText(ListActivity.this, "添加成功", Gravity.CENTER, Toast.LENGTH_LONG);
                        toast.show();
                        listView.smoothScrollToPosition(listViewAdapter.getCount());
                        break;

                    case -2:
                        //该用户不存在
                        toast = InfoToast.makeText(ListActivity.this, "此号不存在", Gravity.CENTER, Toast.LENGTH_LONG);
                        toast.show();
                        break;

                    case 0:
                        //添加失败
                        toast = InfoToast.makeText(ListActivity.this, "添加失败", Gravity.CENTER, Toast.LENGTH_LONG);
                        toast.show();
                        break;

                }
            }
        };
        // Local checks come before any network call. With no saved number, an empty input equals
        // "" and shows the "self" message.
        if (add_number.equals(number)) {
            Log.e("click", "addFri1");
            Toast toast = InfoToast.makeText(ListActivity.this, "你输入的是自己的倍视亲号。", Gravity.CENTER, Toast.LENGTH_LONG);
            toast.show();
        } else if (importListbase.IsExistFriend(add_number)) {
            Toast toast = InfoToast.makeText(ListActivity.this, "您已添加此人为好友", Gravity.CENTER, Toast.LENGTH_LONG);
            toast.show();
        } else {
            AddFriend addFriend = new AddFriend(androidId, add_number, "", myHandler);
            addFriend.start();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Does the same as btn_back but leaves the keyboard alone. repeat count 0 handles a held
        // key only once, and other keys return false for default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (multi_select) {
                Intent intent = new Intent(ListActivity.this, DisplayMultiPhotoActivity.class);
                intent.putExtra("select_list", select_list);
                startActivity(intent);
                finish();
            } else {
                Intent i = new Intent(ListActivity.this, DisplayPhotoActivity.class);
                i.putExtra("pic_path", picPath);
                i.putExtra("source", source);
                startActivity(i);
                finish();
            }
            return true;
        }
        return false;
    }
}
