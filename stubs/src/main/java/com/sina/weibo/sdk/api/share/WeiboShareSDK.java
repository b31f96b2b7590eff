// A stand-in for the Weibo SDK's WeiboShareSDK, written from this app's callers. It plays the
// Weibo app on the phone: the app counts as installed, the environment is fine, registering
// succeeds, and a share request is accepted, logged and kept in lastRequest.
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.util.Log;

public class WeiboShareSDK {

    private static final String TAG = "WeiboShareSDK";

    /** The last share request Weibo accepted, for checking what was shared. */
    public static SendMultiMessageToWeiboRequest lastRequest;

    public static IWeiboShareAPI createWeiboAPI(Context context, final String appKey) {
        return new IWeiboShareAPI() {

            @Override
            public boolean isWeiboAppInstalled() {
                return true;
            }

            @Override
            public void registerWeiboDownloadListener(IWeiboDownloadListener listener) {
                // The app is installed, so no download is ever offered and the listener is never told.
            }

            @Override
            public boolean checkEnvironment(boolean showDownloadDialog) {
                return true;
            }

            @Override
            public boolean registerApp() {
                Log.i(TAG, "registerApp " + appKey);
                return true;
            }

            @Override
            public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
                lastRequest = request;
                Log.i(TAG, "sendRequest transaction=" + request.transaction
                        + " image=" + request.multiMessage.imageObject.imagePath);
                return true;
            }
        };
    }
}
