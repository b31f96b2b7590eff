/*
 * Startup screen that reads saved settings, saves a device id on first launch, checks the network
 * and then opens MainActivity once background lookups answer or a timer runs out. With no saved
 * number it fetches the number and nickname first, then starts the friend fetch and navigates a
 * second later without an update check. With a saved number it fetches download notices and
 * friends; the first notice reply starts the version check, whose reply leads to MainActivity. The
 * is_loading flag lets only the first of the notice reply and a 5-second timeout move on, and
 * notice_list carries the notices into MainActivity's intent.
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
import android.widget.Toast;

import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.soaptool.GetBsqNumber;
import com.example.MobilePhotokx.soaptool.GetDownLoadHistory;
import com.example.MobilePhotokx.soaptool.GetMyFriend;
import com.example.MobilePhotokx.tools.GetAndroidId;
import com.example.MobilePhotokx.update.UpdateVersion;
import com.example.MobilePhotokx.webtool.Get3GState;
import com.example.MobilePhotokx.webtool.GetWifiState;

import java.util.ArrayList;
import java.util.HashMap;

public class LoadingActivity extends Activity {
	
	
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * Name of the private preferences file; the keys below are read from it in readPreference.
	 */
	private String SETTING_PREF="Setting_Pref";
	private String myNumberKey="my_number",myNicknameKey="my_nickname",myMoneyKey="my_money",
			androidIdKey="my_androidId",enable3gKey="enable3G",set_device="type";
	private String number = "",nickname = "",money = "", androidId;
	private int device=-1;
	private Context mcontext;
	
	private boolean is_conn=false,enable_3g;
	
	private ArrayList<HashMap<String, String>> notice_list=new ArrayList<HashMap<String,String>>();
	
	/**
	 * is_loading stays true until either the download-history reply or the 5000 ms timeout runs;
	 * whichever comes second then does nothing, so MainActivity is not opened twice from that
	 * race.
	 */
	private boolean is_update,is_loading=true;
	private String s_ver,des;
	
	/**
	 * Set in UpdateNoticeList so the notice reply can cancel the pending forced jump.
	 */
	private Handler handler_open;
	private Runnable runnable_open;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.loading_layout);
		mcontext=getApplicationContext();
		ImportListbase importListbase=new ImportListbase(mcontext);
		importListbase.getCount();
		
		readPreference();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void readPreference(){
		sharedPreferences=getSharedPreferences(SETTING_PREF, MODE_PRIVATE);
		number=sharedPreferences.getString(myNumberKey, "");
		nickname=sharedPreferences.getString(myNicknameKey, "");
		money=sharedPreferences.getString(myMoneyKey, "");
		androidId=sharedPreferences.getString(androidIdKey, "");
		// When the 3G option was never saved it counts as enabled.
		enable_3g=sharedPreferences.getBoolean(enable3gKey, true);
		device=sharedPreferences.getInt(set_device, -1);
		// An empty id means none was stored yet; the generated one is committed so later launches
		// reuse it.
		if("".equals(androidId)){
			GetAndroidId getAndroidId=new GetAndroidId(LoadingActivity.this);
			androidId=getAndroidId.getDeviceId();
			editor=sharedPreferences.edit();
			editor.putString(androidIdKey, androidId);
			editor.commit();
		}
		InitalizeInformation();
	}
	

	//check network, then load number, notices and friends
	private void InitalizeInformation(){
		
		if(enable_3g){
			is_conn=new GetWifiState().isWifiConnected(mcontext)||
					new Get3GState().checkNetworkInfo(mcontext);
		}else{
			is_conn=new GetWifiState().isWifiConnected(mcontext);
		}
		
		if (is_conn) {
			Log.e("state", "normal");
			// An empty number means none was saved, so it is fetched first and the notice and
			// update steps are skipped.
			if("".equals(number)){
				Handler myHandler=new Handler(){
					@Override
					public void handleMessage(Message msg){
						Bundle b=msg.getData();
						//get number and nickname
						number=(String)b.get("Number");
						nickname=(String)b.get("NickName");
						// The received number and nickname are saved so the next launch takes the
						// other branch.
						editor=sharedPreferences.edit();
						//save number and nickname
						editor.putString(myNumberKey, number);
						editor.putString(myNicknameKey, nickname);
						editor.commit();
						
						//get friends,second
						(new GetMyFriend(mcontext, androidId)).start();
						//go to main activity,last
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								try {
									gotoMainPage(false,"","","");
								} catch (Exception e) {
									
								}
							}
						};
						// The one-second delay gives MainActivity's launch no update info; every
						// value passed is false or empty.
						Handler handler=new Handler();
						handler.postDelayed(runnable,1000);
					}
				};
				//get number and nickname,first
				(new GetBsqNumber(androidId, myHandler)).start();
			}else{
				//get download notices
				UpdateNoticeList();
				//get friends,second
				(new GetMyFriend(mcontext, androidId)).start();
			}
		}else{
			// Offline: shows the toast, then after one second opens MainActivity with the
			// still-empty notice list.
			InfoToast.makeText(mcontext, "网络不给力！", Gravity.CENTER, Toast.LENGTH_SHORT).show();
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					try {
						gotoMainPage(false,"","","");
					} catch (Exception e) {
						
					}
				}
			};
			Handler handler=new Handler();
			handler.postDelayed(runnable,1000);
		}
	}
	
	private void UpdateNoticeList(){
		final Handler myHandler=new Handler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg){
				Bundle b=msg.getData();
				notice_list=(ArrayList<HashMap<String, String>>)b.get("dlist");
				Log.e("downlist", ""+notice_list.size());
				b.getBoolean("has_new");
				
				// Only the first reply acts, and only if the timeout has not fired yet; it cancels
				// that timeout and starts the version check.
				if(is_loading){
					is_loading=false;
					handler_open.removeCallbacks(runnable_open);
					isUpdate();
				}
			}
		};
		final GetDownLoadHistory getDownloadHistory=
				new GetDownLoadHistory(myHandler, number, androidId);
		getDownloadHistory.start();
		
		//control open force time
		runnable_open=new Runnable() {
			@Override
			public void run() {
				if (is_loading) {
					Log.e("open", "force to jump");
					is_loading = false;
					getDownloadHistory.interrupt();
					gotoMainPage(false,"","","");
				}
			}
		};
		handler_open = new Handler();
		handler_open.postDelayed(runnable_open, 5000);
	}
	
	
	
	
	private void isUpdate(){
		
		Handler handler1=new Handler(){
			@Override
			public void handleMessage(Message msg){
				Bundle b=msg.getData();
				// If reading the reply throws, the catch below still navigates after one second,
				// without update info.
				try {
					is_update=b.getBoolean("Update");
					final String s_ver=b.getString("VersionName");
					final String des=b.getString("description");
					final String url=b.getString("downUrl");
					
					//go to main activity,last
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							try {
								gotoMainPage(is_update,s_ver,des,url);
							} catch (Exception e) {
								
							}
						}
					};
					Handler handler=new Handler();
					handler.postDelayed(runnable,1000);
					
				} catch (Exception e) {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							try {
								gotoMainPage(false,"","","");
							} catch (Exception e) {
								
							}
						}
					};
					Handler handler=new Handler();
					handler.postDelayed(runnable,1000);
				}
			}
		};
		final UpdateVersion updateVersion=new UpdateVersion(LoadingActivity.this, handler1);
		updateVersion.start();
	}
		
	//go to main activity
	private void gotoMainPage(boolean is_update,String s_ver,String des,String url){
		Intent i=new Intent(LoadingActivity.this,MainActivity.class);
		i.putExtra("notice_list", notice_list);
		i.putExtra("is_update",is_update);
		i.putExtra("VersionName",s_ver);
		i.putExtra("description",des);
		i.putExtra("downUrl",url);
		i.putExtra("subtitle", "");
		startActivity(i);
		LoadingActivity.this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		LoadingActivity.this.finish();
	}
}
