// A stand-in for the Weibo SDK's IWeiboDownloadListener, written from this app's callers: told when
// the user declines to download the Weibo app.
package com.sina.weibo.sdk.api.share;

public interface IWeiboDownloadListener {

    void onCancel();
}
