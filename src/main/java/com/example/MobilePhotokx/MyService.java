/*
 * Polls for new photos once a minute for as long as the service lives. onCreate loads the stored
 * device id, number and enable3G flag, and creates and stores a device id when none exists. It
 * then posts a runnable that checks the network and, when connected, starts a GetNewPhoto with
 * that id; the runnable reposts itself, so it repeats until onDestroy removes it.
 */
package com.example.MobilePhotokx;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.example.MobilePhotokx.soaptool.GetNewPhoto;
import com.example.MobilePhotokx.tools.GetAndroidId;
import com.example.MobilePhotokx.webtool.Get3GState;
import com.example.MobilePhotokx.webtool.GetWifiState;

public class MyService extends Service
{
    private GetNewPhoto getNewPhoto;
    private String androidId, bsqNumber;
    /**
     * Poll period in milliseconds: 60000 is one minute, and the first poll also waits this long.
     */
    private int delay = 60000;
    /**
     * Created with the service, so it posts to the main thread's looper; the runnable and each
     * network check run there.
     */
    private Handler objHandler = new Handler();
    private int intCounter=0;
    private Runnable mTasks;
    private boolean enable_3g;
    private boolean is_conn;
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;
    private String SETTING_PREF = "Setting_Pref";
    private String myNumberKey = "my_number";
    private String androidIdKey = "my_androidId";
    private String enable3gKey = "enable3G";


    @Override
    public IBinder onBind(Intent intent)    {
        return null;
    }


    @Override
    public void onStart(Intent intent, int startid) {
        super.onStart(intent, startid);
    }


    @Override
    public void onCreate() {
        sharedPreferences = getSharedPreferences(SETTING_PREF, Context.MODE_PRIVATE);
        androidId = sharedPreferences.getString(androidIdKey, "");
        bsqNumber = sharedPreferences.getString(myNumberKey, "");
        // Read once here; a later change to enable3G is not seen until the service is created
        // again.
        enable_3g = sharedPreferences.getBoolean(enable3gKey, true);
        is_conn = network_is_on();
        // A device id is generated only when none is stored and is then saved, so later runs reuse
        // it.
        if("".equals(androidId)) {
            androidId = new GetAndroidId(this).getDeviceId();
            editor = sharedPreferences.edit();
            editor.putString(androidIdKey, androidId);
            editor.commit();
        }
        mTasks = new Runnable() {
            @Override
            public void run(){
                intCounter++;
                Log.e("android", androidId);
                is_conn = network_is_on();
                if(is_conn) {
                    new GetNewPhoto(androidId, MyService.this).start();
                }
                objHandler.postDelayed(mTasks, delay);
            }
        };
        objHandler.postDelayed(mTasks, delay);
        super.onCreate();
    }

    /**
     * Besides returning the result, this overwrites the is_conn field.
     */
    private boolean network_is_on() {       //is enable 3G
        if(enable_3g) {
            is_conn = new GetWifiState().isWifiConnected(MyService.this) || new Get3GState().checkNetworkInfo(MyService.this);
        }
        else {
            is_conn = new GetWifiState().isWifiConnected(MyService.this);
        }
        return is_conn;
    }


    @Override
    public void onDestroy() {
        objHandler.removeCallbacks(mTasks);
        super.onDestroy();
    }

}
