/*
 * Builds and runs the settings screen as a full-screen dialog inflated from setting_layout and
 * backed by the private Setting_Pref preferences. The constructor loads saved values through
 * readPreference, wires the rows, switches and links to onClick, and paints each on/off switch.
 * When no account number is stored and a network is up, it asks the server for one and saves the
 * reply. onClick then routes each tap: switches flip a boolean field and store it, rows open
 * sub-dialogs whose listeners write back into the shared fields and preferences, links open a
 * browser, and the update button starts a version check.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.Global;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.controltool.SlipButton;
import com.example.MobilePhotokx.soaptool.GetBsqNumber;
import com.example.MobilePhotokx.soaptool.GetMyFriend;
import com.example.MobilePhotokx.soaptool.UpdateStatusofFlow;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.tools.GetAndroidId;
import com.example.MobilePhotokx.update.DownloadDialog;
import com.example.MobilePhotokx.update.UpdateManualVersion;
import com.example.MobilePhotokx.update.UpdateVersion;
import com.example.MobilePhotokx.webtool.Get3GState;
import com.example.MobilePhotokx.webtool.GetWifiState;
import com.example.MobilePhotokx.webtool.SetListener;

public class SetActivity extends Dialog implements View.OnClickListener,SlipButton.OnChangedListener{
	/**
	 * Told through setDone after a number change succeeds. It is called without a null check, so
	 * setDialogListener must run before any number change completes.
	 */
	private SetListener dialogListener;
	private SharedPreferences sharedPreferences;
	/**
	 * Each write reassigns this from sharedPreferences.edit() and commits at once, so no edit is
	 * left pending between calls.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * Name of the preferences file. The key strings below are the ones every read and write in
	 * this class uses.
	 */
	private String SETTING_PREF = "Setting_Pref";
	private String myNumberKey = "my_number";
	private String myNicknameKey = "my_nickname";
	private String myMoneyKey = "my_money";
	private String androidIdKey = "my_androidId";
	private String enable3gKey = "enable3G";
	private String passwordDoneKey = "set_password";
	private String set_flow = "enable_flow";
	private String set_blink = "enable_blink";
	private String set_multi = "Multi_select";
	private String number = "";
	private String nickname = "";
	private String money = "";
	private String androidId;
	/**
	 * Cached copies of the stored flags. Most switch handlers flip their field and write it back
	 * at once; the flow switch writes only after the server agrees.
	 */
	private boolean enable_3g,enable_blink,password_done,enable_flow,multi_select;
	/**
	 * True when Wi-Fi is up, or, with enable_3g on, when Wi-Fi or mobile data is up. It decides
	 * whether a missing number is requested.
	 */
	private boolean Is_connected = false;
	private LinearLayout popView;
	/**
	 * The window that is actually shown. The Dialog this class extends is only used for
	 * getContext, so show and hideDialog act on this field.
	 */
	private Dialog dialog;
	private Button btn_back,btn_qrcode,btn_update,btn_switcher,multi_switcher,flow_switcher,blink_switcher;
	private TextView User_name,User_number,BSQ_url,Blink_url,photoArt_url,app_Version,page_title;
	private int click_times = 0;
	private TableRow friend_row,password_row,change_row,question_row;
	private Context mcontext;
	private Activity activity;
	/**
	 * Width given by the caller. It sizes the update tag and is passed on to the friend dialog.
	 */
	private int screen_width;
	
	public SetActivity(Context context,Activity aty,int screen_w) {
		super(context);
		this.screen_width = screen_w;
		this.mcontext = context;
		this.activity = aty;
		popView = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.setting_layout, null); 
		dialog = new Dialog(mcontext, R.style.view_dialog);  
		dialog.setContentView(popView,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));  
		dialog.setCanceledOnTouchOutside(true);  
		// Back closes the inner dialog and is marked handled; every other key returns false and
		// passes through.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean isResponse = false;
				if (keyCode == KeyEvent.KEYCODE_BACK ) {
					hideDialog();isResponse = true;}
				return isResponse;
			}});
		
		// Must run before the views are filled, because the labels and the number check below read
		// the fields it loads.
		readPreference();
		btn_back = (Button)popView.findViewById(R.id.btn_back);		
		btn_qrcode = (Button)popView.findViewById(R.id.btn_qrcode);
		btn_update = (Button)popView.findViewById(R.id.btn_update);		
		User_name = (TextView)popView.findViewById(R.id.txt_nickname);
		User_number = (TextView)popView.findViewById(R.id.txt_number);
		friend_row = (TableRow)popView.findViewById(R.id.friend_manage);
		password_row = (TableRow)popView.findViewById(R.id.password_protect);
		change_row = (TableRow)popView.findViewById(R.id.number_change);
		question_row = (TableRow)popView.findViewById(R.id.ask_answer);
		btn_switcher = (Button)popView.findViewById(R.id.switcher);
		multi_switcher = (Button)popView.findViewById(R.id.switcher_multi);
		flow_switcher = (Button)popView.findViewById(R.id.switcher_flow);
		blink_switcher = (Button)popView.findViewById(R.id.switcher_blink);
		BSQ_url = (TextView)popView.findViewById(R.id.bsq_url);
		Blink_url = (TextView)popView.findViewById(R.id.blink_url);
		photoArt_url = (TextView)popView.findViewById(R.id.photoArt_url);
		app_Version = (TextView)popView.findViewById(R.id.app_verison);
		page_title = (TextView)popView.findViewById(R.id.page_title);
		Log.e("version_set",new  UpdateVersion(activity).getVersionName());
		// Debug builds show the version with a "debug v" prefix instead of "v".
		if(Global.isDebug){
			app_Version.setText("debug v"+new  UpdateVersion(activity).getVersionName());
		}else{
			app_Version.setText("v"+new  UpdateVersion(activity).getVersionName());
		}
		
		TextView update_tag = (TextView)popView.findViewById(R.id.update_tag);
		// The tag width is half the screen less 110, so a screen_w of 720 gives 250.
		update_tag.setWidth(screen_w/2-110);
		
		User_name.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		btn_qrcode.setOnClickListener(this);
		btn_update.setOnClickListener(this);
		friend_row.setOnClickListener(this);
		password_row.setOnClickListener(this);
		change_row.setOnClickListener(this);
		question_row.setOnClickListener(this);
		btn_switcher.setOnClickListener(this);
		multi_switcher.setOnClickListener(this);
		flow_switcher.setOnClickListener(this);
		blink_switcher.setOnClickListener(this);
		BSQ_url.setOnClickListener(this);
		Blink_url.setOnClickListener(this);
		photoArt_url.setOnClickListener(this);
		page_title.setOnClickListener(this);
		// Orange marks a switch that is on and list_left marks one that is off; the multi switch
		// loads the same two lists itself.
		Resources resource=getContext().getResources(); 
		ColorStateList cs_orange = resource.getColorStateList(R.color.orange);  
		ColorStateList cs_grey = resource.getColorStateList(R.color.list_left);
		
		// Each switch shows 开 (on) in orange or 关 (off) in grey to match its stored flag.
		if(multi_select){
			multi_switcher.setText("开");
			ColorStateList csl=getContext().getResources().getColorStateList(R.color.orange);
			multi_switcher.setTextColor(csl);
		}else{
			multi_switcher.setText("关");
			ColorStateList csl=getContext().getResources().getColorStateList(R.color.list_left);
			multi_switcher.setTextColor(csl);
		}
		if (enable_3g) {
			btn_switcher.setText("开");
			btn_switcher.setTextColor(cs_orange);
		} else {
			btn_switcher.setText("关");
			btn_switcher.setTextColor(cs_grey);
		}
		if (enable_flow) {
			flow_switcher.setText("开");
			flow_switcher.setTextColor(cs_orange);
		} else {
			flow_switcher.setText("关");
			flow_switcher.setTextColor(cs_grey);
		}
		if (enable_blink) {
			blink_switcher.setText("开");
			blink_switcher.setTextColor(cs_orange);
		} else {
			blink_switcher.setText("关");
			blink_switcher.setTextColor(cs_grey);
		}				
		// With 3G enabled, mobile data counts as a connection; otherwise only Wi-Fi does.
		if(enable_3g){
			Is_connected = new  GetWifiState().isWifiConnected(mcontext) || new Get3GState().checkNetworkInfo(mcontext);
		}else{
			Is_connected = new  GetWifiState().isWifiConnected(mcontext);
		}
		//如果本地没有存储编号，则向服务器申请编号
		if(number.length()<=0){
			if(Is_connected){
				// The Handler is created on the constructor's thread, so handleMessage runs there
				// and may touch views. It expects the reply Bundle to hold Number and NickName
				// strings, stores both, shows the number without the bracketed label used
				// elsewhere, then starts a friend-list fetch for this device.
				Handler myHandler = new Handler(){  
		            public void handleMessage(Message msg) {     			               
		            	Bundle b = msg.getData();
		                number = (String)b.get("Number");
		                nickname = (String)b.get("NickName");
		                User_number.setText(number);
		                User_name.setText(nickname);
		                editor = sharedPreferences.edit();
		            	editor.putString(myNumberKey, number);
		            	editor.putString(myNicknameKey, nickname);
						editor.commit();
						new  GetMyFriend(mcontext,androidId).start();}};
				// The number request is keyed by the device id that readPreference loaded or
				// created.
				new GetBsqNumber(androidId,myHandler).start();
			}else{
				// The number stays empty, so the request is tried again the next time this screen
				// is built.
				UIToast.showToast(mcontext,"尚未连接网络！", Gravity.CENTER, Toast.LENGTH_SHORT);
			}
		}else{
			// A stored number is shown inside the bracketed label. An empty nickname shows a
			// tap-to-set prompt instead of the name.
			User_number.setText("倍视亲号["+number+"]");
			if (nickname.length() <= 0){
				User_name.setText("点击设置昵称");	
			}else{
				User_name.setText(nickname);
			}
		}		
    }
	/**
	 * Loads each value with these defaults: 3G and flow on; blink, multi-select and the password
	 * flag off; strings empty. The device id is made once through GetAndroidId and saved, so later
	 * runs read the same id back.
	 */
	private void readPreference(){
		sharedPreferences = mcontext.getSharedPreferences(SETTING_PREF,Activity.MODE_PRIVATE);
		number = sharedPreferences.getString(myNumberKey, "");
		nickname = sharedPreferences.getString(myNicknameKey, "");
		money = sharedPreferences.getString(myMoneyKey, "");
		androidId = sharedPreferences.getString(androidIdKey, "");
		enable_3g = sharedPreferences.getBoolean(enable3gKey, true);
		multi_select = sharedPreferences.getBoolean(set_multi, false);
		enable_flow = sharedPreferences.getBoolean(set_flow, true);
		enable_blink = sharedPreferences.getBoolean(set_blink, false);
		password_done = sharedPreferences.getBoolean(passwordDoneKey, false);
		if("".equals(androidId)){
			androidId = new GetAndroidId(mcontext).getDeviceId();
			editor = sharedPreferences.edit();
			editor.putString(androidIdKey, androidId);
			editor.commit();
		}
	}
	/**
	 * Writes number, nickname and money together. Money goes back as it was read, since nothing in
	 * this class edits it.
	 */
	private void SaveSet(){
		editor = sharedPreferences.edit();
		editor.putString(myNumberKey, number);
		editor.putString(myNicknameKey, nickname);
		editor.putString(myMoneyKey, money);
		editor.commit();
	}
    //隐藏对话框
    private void hideDialog(){
    	 dialog.dismiss();
    }
    public void show(){
    	dialog.show();
    }
	/**
	 * Dispatches on the tapped view's id; an id not listed here does nothing.
	 */
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_back:
				hideDialog();
				break;
			case R.id.page_title:
				// Every tap reveals the password and number-change rows, because any count modulo
				// 1 is 0. click_times only grows.
				click_times++;
				if(click_times%1 == 0){
					password_row.setVisibility(View.VISIBLE);
					change_row.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.txt_nickname:
				if(nickname.length()>=0){
					// The dialog opens with the current name. Its listener runs only on a
					// server-confirmed change and updates the field, the label and the stored copy
					// through SaveSet.
					SetNickNameDialog setNickNameDialog = new SetNickNameDialog(mcontext,nickname);
					SetNameListener setNameListener = new SetNameListener(){
						@Override
						public void displayName(String nickName) { 
							nickname = nickName;
							User_name.setText(nickname);
							SaveSet();
					    }
					}; 
					setNickNameDialog.setDialogListener(setNameListener);
					setNickNameDialog.showDialog();
				}	break;
			case R.id.friend_manage:
				// The friend dialog gets the width that was passed in at construction.
				FriendManagDialog friendManagDialog = new FriendManagDialog(mcontext,screen_width);
				friendManagDialog.showDialog();
				break;
			case R.id.password_protect:
				// Re-read on each tap so a value stored after construction is seen. With no
				// password yet, the set dialog opens directly. Otherwise the old password must be
				// verified first, and the verify listener then opens the set dialog.
				password_done = sharedPreferences.getBoolean(passwordDoneKey, false);
				if(!password_done){
					SetPasswordDialog setPwdDialog = new SetPasswordDialog(mcontext);
					setPwdDialog.show();
					
				}else{
					VerifypasswordDialog verifypasswordDialog = new VerifypasswordDialog(mcontext,number,androidId,0);
					VerifypwdListener verifypwdListener = new VerifypwdListener(){
						public void verifypwd(String pwd){
							SetPasswordDialog pwdDialog = new SetPasswordDialog(mcontext);
							pwdDialog.show();
						}
					};
					verifypasswordDialog.setDialogListener(verifypwdListener);
					verifypasswordDialog.showDialog();
				}
		        break;
			case R.id.number_change:
				ChangeNumberDialog changeNumberDialog = new ChangeNumberDialog(mcontext,androidId);
				RefreshNumberListener listener = new RefreshNumberListener() {
					public void refreshNumber(String new_num) {
						// The new number is not taken from new_num. It is fetched again from the
						// server by androidId, then stored and shown with the nickname; then the new
						// account's friends are fetched and the listener is told.
						Handler handler = new Handler(){  
				            public void handleMessage(Message msg) {  
				            	editor = sharedPreferences.edit();
				            	Bundle b = msg.getData();
				                number = (String)b.get("Number");
				                nickname = (String)b.get("NickName");	
				            	editor.putString(myNumberKey, number);
								editor.putString(myNicknameKey, nickname);
								editor.commit();
								User_number.setText("倍视亲号["+number+"]");
								User_name.setText(nickname.length() > 0 ? nickname : "点击设置昵称");
				            	InfoToast.makeText(mcontext,"切换成功",Gravity.CENTER, Toast.LENGTH_SHORT).show();
				            	new GetMyFriend(mcontext,androidId).start();
				            	dialogListener.setDone();
				            	}};
				        new GetBsqNumber(androidId,handler).start();					
					}
				};
				changeNumberDialog.setListener(listener);
				changeNumberDialog.show();
		        break; 
			case R.id.switcher_multi:
				// Stored at once. Turning it on also shows the multi_introduction text as a long
				// toast.
				multi_select = !multi_select;
				editor = sharedPreferences.edit();
            	editor.putBoolean(set_multi, multi_select);
				editor.commit();
				if(multi_select){
					multi_switcher.setText("开");
					ColorStateList csl=getContext().getResources().getColorStateList(R.color.orange);
					multi_switcher.setTextColor(csl);	
					
					InfoToast.makeText(mcontext,mcontext.getResources().getString(R.string.multi_introduction),Gravity.CENTER, Toast.LENGTH_LONG).show();
				}else{
					multi_switcher.setText("关");
					ColorStateList csl=getContext().getResources().getColorStateList(R.color.list_left);
					multi_switcher.setTextColor(csl);
				}
		        break;
			case R.id.switcher:
				// Writes the same key (enable3G) as OnChanged, so both controls share one setting.
				enable_3g = !enable_3g;
				editor = sharedPreferences.edit();
            	editor.putBoolean(enable3gKey, enable_3g);
				editor.commit();
				if(enable_3g){
					btn_switcher.setText("开");
					ColorStateList csl=getContext().getResources().getColorStateList(R.color.orange);
					btn_switcher.setTextColor(csl);	
				}else{
					btn_switcher.setText("关");
					ColorStateList csl=getContext().getResources().getColorStateList(R.color.list_left);
					btn_switcher.setTextColor(csl);
				}
		        break;
			case R.id.switcher_flow:
				// The field flips at once. The label and the stored flag follow only when the
				// server reports success; otherwise the field flips back.
				enable_flow = !enable_flow;
				// This runs on the clicking thread and expects a GetResponse under SOAP_RESPONSE.
				// On success, turning flow on also opens intro dialog 1.
				Handler handler = new Handler(){  
		            public void handleMessage(Message msg) {     			               
		            	Bundle b = msg.getData();
		            	GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
						if(response.success){
							if(enable_flow){
								flow_switcher.setText("开");
								ColorStateList csl=mcontext.getResources().getColorStateList(R.color.orange);
								flow_switcher.setTextColor(csl);
								new DisplayIntroDialog(mcontext,1).OpenDialog();
							}else{
								flow_switcher.setText("关");
								ColorStateList csl=mcontext.getResources().getColorStateList(R.color.list_left);
								flow_switcher.setTextColor(csl);
							}							
							editor = sharedPreferences.edit();
							editor.putBoolean(set_flow, enable_flow);
							editor.commit();							
						}else
							enable_flow = !enable_flow;
					}};
				// The server receives the new value and the account number. Until it answers, the
				// label and the stored flag still show the old state.
				new UpdateStatusofFlow(enable_flow,number,handler).start();
		        break;
			case R.id.switcher_blink:
				// Saved before the label changes. Turning it on opens intro dialog 0.
				enable_blink = !enable_blink;
				editor = sharedPreferences.edit();
            	editor.putBoolean(set_blink, enable_blink);
				editor.commit();
				if(enable_blink){
					blink_switcher.setText("开");
					ColorStateList csl=getContext().getResources().getColorStateList(R.color.orange);
					blink_switcher.setTextColor(csl);	
					new DisplayIntroDialog(mcontext,0).OpenDialog();
				}else{
					blink_switcher.setText("关");
					ColorStateList csl=getContext().getResources().getColorStateList(R.color.list_left);
					blink_switcher.setTextColor(csl);
				}
		        break;
			case R.id.blink_url:
				// Both download links open the same page in a browser through ACTION_VIEW.
				Uri uri1 = Uri.parse("http://www.photoapp.example/phone/download.html"); 
				Intent it1 = new Intent(Intent.ACTION_VIEW, uri1); 
				mcontext.startActivity(it1);
				break;
			case R.id.photoArt_url:
				Uri uri2 = Uri.parse("http://www.photoapp.example/phone/download.html"); 
				Intent it2 = new Intent(Intent.ACTION_VIEW, uri2); 
				mcontext.startActivity(it2);
				break;
			case R.id.btn_update:	
				// The return value is ignored; the outcome arrives later through the version-check
				// handler.
				isUpdate();
				break;
			case R.id.btn_qrcode:
				new QRcodeDialog(mcontext).showDialog();
					break;				
			case R.id.ask_answer:
				new QuestionActivity(mcontext).showDialog();
				break;
			case R.id.bsq_url:
				Uri uri = Uri.parse("http://www.photoapp.example/"); 
				Intent it = new Intent(Intent.ACTION_VIEW, uri); 
				mcontext.startActivity(it);
				break;
			
		}		
	}
	 //设置监听器  
    public void setDialogListener(SetListener setListener){  
        dialogListener = setListener;  
    }
    //检查是否更新版本
	private boolean isUpdate(){  
		// The reply Bundle carries Update, VersionName, description and downUrl. When Update is
		// true, a confirm dialog shows the new version name and its notes, and confirming opens a
		// download of apkUrl and hides that dialog. Otherwise a toast reports the latest version
		// is installed.
		Handler handler1 = new Handler(){  
            public void handleMessage(Message msg) {     			               
            	Bundle b = msg.getData();
                boolean update = b.getBoolean("Update");
                String nowVersion = b.getString("nowVersion");
                String s_ver = b.getString("VersionName");
                String des = b.getString("description");
                final String apkUrl = b.getString("downUrl");
                if(update){
                	//更新版本通知
    				String str = "照片快享"+s_ver+"新版发布\n"+des;
    				Log.e("version","Yes"+apkUrl);
    				final UpdateConfirmDialog updateConfirmDialog = new UpdateConfirmDialog(activity,str);
    				UpdateListener updateListener = new UpdateListener() {
    					public void openUpdateDialog() {
    						DownloadDialog downloadDialog = new DownloadDialog(activity,apkUrl);
    						downloadDialog.showDialog();
    						updateConfirmDialog.hidDialog();								
    					}
    				};
    				updateConfirmDialog.setDialogListener(updateListener);
    				updateConfirmDialog.showDialog();
    				// The settings dialog closes as soon as the confirmation appears, leaving only
    				// the confirmation on screen.
    				hideDialog();
                }else{
                	UIToast.showToast(mcontext,"当前已是最新版本", Gravity.CENTER, Toast.LENGTH_SHORT);
                }
            }
		};  
		UpdateManualVersion updatemVersion =  new UpdateManualVersion(activity,handler1);  
        updatemVersion.start();
		// Always false, because the real answer only exists once handler1 runs.
		return false;
	}
	/**
	 * SlipButton callback. It keeps enable_3g and the stored enable3G flag in step with the slider.
	 */
	@Override
	public void OnChanged(String strName, boolean CheckState) {
		// Only the field and the stored flag change here; btn_switcher's label is left as it was.
		if(CheckState){
			enable_3g = true;
			editor = sharedPreferences.edit();
			editor.putBoolean(enable3gKey, true);
			editor.commit();
		}else{
			enable_3g = false;
			editor = sharedPreferences.edit();
			editor.putBoolean(enable3gKey, false);
			editor.commit();
		}	
	}
}
