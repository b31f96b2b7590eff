/*
 * Puts Android logging behind Global.isDev: when that flag is false, both methods return without
 * writing anything.
 */
package com.example.MobilePhotokx.tools;

import android.util.Log;

import com.example.MobilePhotokx.contants.Global;

public class Logger {
    
    public static void e(String TAG, String content){
        if(Global.isDev){
            Log.e(TAG, content);
        }
    }
    
    public static void d(String TAG, String content){
        if (Global.isDev) {
            Log.e(TAG, content);
        }
    }
}
