// A stand-in for the WeChat SDK's WXAPIFactory (old openapi package), written from this app's
// callers. It plays the WeChat app on the phone: the app counts as installed, registering succeeds,
// and a share request is accepted, logged and kept in lastRequest.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {

    private static final String TAG = "WXAPI";

    /** The last share request WeChat accepted, for checking what was shared. */
    public static SendMessageToWX.Req lastRequest;

    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {

            @Override
            public boolean registerApp(String id) {
                Log.i(TAG, "registerApp " + id);
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                lastRequest = req;
                Log.i(TAG, "sendReq transaction=" + req.transaction
                        + " image=" + req.message.mediaObject.imagePath
                        + " thumb=" + req.message.thumbData.length + " bytes"
                        + " scene=" + req.scene);
                return true;
            }
        };
    }
}
