/*
 * Runs the home screen: it takes notices and update details from its launch extras and loads
 * settings from the Setting_Pref preferences. On every resume it shows pending notices once,
 * offers the update, nudges a connected user who has no nickname, and starts the polling service.
 * The select button checks the network, then reads Multi_select to open either the multi-select
 * screen with an empty list or the system image picker. The picker's answer returns through
 * onActivityResult with request code 1, becomes a file path and opens the single-photo display
 * screen.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.update.DownloadDialog;
import com.example.MobilePhotokx.webtool.Get3GState;
import com.example.MobilePhotokx.webtool.GetWifiState;
import com.example.MobilePhotokx.webtool.SetListener;

import java.util.ArrayList;
import java.util.HashMap;

public class MyActivity extends Activity implements View.OnClickListener
{
    private SharedPreferences sharedPreferences;
    /**
     * MyService reads the same Setting_Pref file with the same my_number, my_androidId and
     * enable3G keys.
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
    private String number = "";
    private String nickname = "";
    private String money = "";
    private String androidId;
    private int screenWidth;
    private int device;
    /**
     * onActivityResult matches these by their literal values 1 and 2, and PIC_REQUEST is also sent
     * to the display screen as its source extra.
     */
    private int PIC_REQUEST = 1;
    private int SET_REQUEST = 2;
    private Context mcontext;
    private boolean is_conn = false;
    private boolean enable_3g;                      //开启3G数据
    private boolean multi_select;
    /**
     * Set from the is_update extra; while true, each run of InitalizeInformation shows the update
     * prompt.
     */
    private boolean is_update = false;
    private Button btn_receive, btn_set;
    private LinearLayout btn_select;
    private ImageView has_new;
    private SharedPreferences.Editor editor;
    private ImportListbase importListbase;
    private ArrayList<HashMap<String, String>> notice_list = new ArrayList<HashMap<String, String>>();
    private String s_ver, des, apkUrl;                                          //软件版本,描述,下载地址


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        Bundle extraBundle = getIntent().getExtras();
        if(!extraBundle.isEmpty()){
            // Notices must arrive as an ArrayList of string maps; they are shown on the next
            // resume.
            notice_list = (ArrayList<HashMap<String, String>>)extraBundle.get("notice_list");
            is_update = extraBundle.getBoolean("is_update");
            s_ver = extraBundle.getString("VersionName");
            des = extraBundle.getString("description");
            apkUrl = extraBundle.getString("downUrl");
        }

        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        mcontext = getApplicationContext();

        btn_receive = (Button) findViewById(R.id.button_receive);
        btn_set = (Button) findViewById(R.id.btn_set);
        btn_select = (LinearLayout) findViewById(R.id.button_select);
        has_new = (ImageView) findViewById(R.id.has_new);
        has_new.setVisibility(View.GONE);

        importListbase = new ImportListbase(this);

        btn_receive.setOnClickListener(this);
        btn_set.setOnClickListener(this);
        btn_select.setOnClickListener(this);

        readPreference();
    }


    private void readPreference()  {
        sharedPreferences = getSharedPreferences(SETTING_PREF, Context.MODE_PRIVATE);
        number = sharedPreferences.getString(myNumberKey, "");
        nickname = sharedPreferences.getString(myNicknameKey, "");
        money = sharedPreferences.getString(myMoneyKey, "");
        androidId = sharedPreferences.getString(androidIdKey, "");
        // enable3G defaults to true when never stored; the value read here is the stored one, from
        // before the write below.
        enable_3g = sharedPreferences.getBoolean(enable3gKey, true);
        multi_select = sharedPreferences.getBoolean(set_multi, false);
        device = sharedPreferences.getInt(set_device, -1);
        editor = sharedPreferences.edit();
        // Both flags are then written as true and committed synchronously, so a stored false for
        // enable3G becomes true in the file while enable_3g keeps false until the next read.
        editor.putBoolean(enable3gKey, true);
        editor.putBoolean(set_flow, true);
        editor.commit();
    }


    @Override
    protected void onResume() {
        super.onResume();
        InitalizeInformation();
        // Started on each resume; Android creates a running service only once, so repeated starts
        // do not add more polling loops.
        startService(new Intent(this, MyService.class));
    }

    private void InitalizeInformation()  {
        if(notice_list.size() > 0){
            NoticeDisplayActivity noticeDisplayActivity = new NoticeDisplayActivity(this, notice_list);
            noticeDisplayActivity.show();
            // Replacing the list with an empty one limits the notice dialog to the first resume
            // after launch.
            notice_list = new ArrayList<HashMap<String, String>>();
        }

        if(is_update){
            String message = "照片快享" + s_ver + "新版发布\n" + des;
            Log.e("version", "Yes" + message + "  " + apkUrl);
            final UpdateConfirmDialog updateConfirmDialog = new UpdateConfirmDialog(this, message);
            UpdateListener updateListener = new UpdateListener()
            {
                @Override
                public void openUpdateDialog(){
                    DownloadDialog downloadDialog = new DownloadDialog(MyActivity.this, apkUrl);
                    downloadDialog.showDialog();
                    updateConfirmDialog.hidDialog();
                }
            };

            updateConfirmDialog.setDialogListener(updateListener);
            updateConfirmDialog.showDialog();
        }

        // Connection is rechecked on each resume; the nickname hint appears only when online and
        // the stored nickname is empty.
        is_conn = GetIsConn();
        if(is_conn && nickname.length() == 0) {
            Toast toast = InfoToast.makeText(mcontext, "为自己设个昵称吧！", Gravity.CENTER, Toast.LENGTH_SHORT);
            toast.show();
        }
    }


    /**
     * Wifi alone counts as connected; the mobile-data check runs only if enable_3g is on and wifi
     * is down, since || stops at the first true.
     */
    private boolean GetIsConn()  {
        boolean connected;
        if(enable_3g) {
            connected = new GetWifiState().isWifiConnected(mcontext) || new Get3GState().checkNetworkInfo(mcontext);
        }
        else {
            connected = new GetWifiState().isWifiConnected(mcontext);
        }
        return connected;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String picturePath;
        switch (requestCode) {
            case 1:     //选择图片内容
                if (resultCode == RESULT_OK && data != null) {
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };

                    // Asks the provider for the DATA column, which holds the picked image's file
                    // path.
                    Cursor cursor = getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    if (cursor == null) {
                        // With no cursor the Uri's own path is used, e.g. a file Uri for
                        // /sdcard/a.jpg yields /sdcard/a.jpg.
                        picturePath = selectedImage.getPath();
                    }
                    else {
                        // With no row or no data column nothing is picked.
                        boolean has_row = cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        picturePath = has_row && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                        cursor.close();
                        if (picturePath == null)
                            break;
                    }

                    // The resolved path goes to the display screen with source 1, and the slide
                    // animations replace the default transition.
                    Intent intent = new Intent(this, DisplayPhotoActivity.class);            //显示图片activity
                    intent.putExtra("pic_path", picturePath);                            //传图片地址
                    intent.putExtra("source", PIC_REQUEST);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
                break;
            case 2: //设置界面返回
                Log.e("set", "close");
                // Returning from settings rereads every preference, which also writes enable3G and
                // enable_flow as true again.
                readPreference();
                break;
            default:
                break;
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_set:
                // The settings dialog reports completion through this callback, which closes the
                // home screen.
                SetListener setListener = new SetListener()
                {
                    @Override
                    public void setDone(){
                        MyActivity.this.finish();
                    }
                };
                SetActivity setActivity = new SetActivity(MyActivity.this, this, screenWidth);
                setActivity.setDialogListener(setListener);
                setActivity.show();
                break;
            case R.id.button_receive:
                Intent intent1 = new Intent(this, ViewFlowPhotoActivity.class);
                // A local empty list shadows the notice_list field, so the flow screen receives no
                // notices from here; the new badge is hidden once it is launched.
                ArrayList<HashMap<String, String>> notice_list = new ArrayList<HashMap<String, String>>();
                intent1.putExtra("notice_list", notice_list);
                startActivity(intent1);
                has_new.setVisibility(View.GONE);
                break;
            case R.id.button_select:
                is_conn = GetIsConn();
                if(is_conn) {
                    // Reread at click time, so a change to Multi_select applies without waiting
                    // for readPreference.
                    multi_select = sharedPreferences.getBoolean(set_multi,false);
                    if (multi_select) {     //多选
                        Intent intent = new Intent(this, MultiSelectPhotoActivity.class);
                        ArrayList<Object> select_list = new ArrayList<Object>();
                        // Empty picks with reselect false make the multi-select screen start fresh
                        // and, on confirm, open the multi-photo display itself.
                        intent.putExtra("select_list",select_list);
                        intent.putExtra("reselect",false);
                        startActivity(intent);
                    } else {        //单选
                        // The system picker answers through onActivityResult under PIC_REQUEST.
                        Intent picture = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(picture, PIC_REQUEST);
                    }
                }
                else {
                    Toast toast = InfoToast.makeText(mcontext, "未连接网络！", Gravity.CENTER, Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;
            default:
                break;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The first back press finishes the screen; repeats of a held key and every other
                // key return false.
                if (event.getRepeatCount() == 0) {
                    finish();
                    ret = true;
                }
                break;
        }
        return ret;
    }


}
