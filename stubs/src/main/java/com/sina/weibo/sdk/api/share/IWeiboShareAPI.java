// A stand-in for the Weibo SDK's IWeiboShareAPI, written from this app's callers: only the members
// the share screen and the share-target list call.
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {

    boolean isWeiboAppInstalled();

    void registerWeiboDownloadListener(IWeiboDownloadListener listener);

    boolean checkEnvironment(boolean showDownloadDialog);

    boolean registerApp();

    boolean sendRequest(SendMultiMessageToWeiboRequest request);
}
