// A stand-in for the Weibo SDK's SendMultiMessageToWeiboRequest, written from this app's callers:
// the share request and its fields.
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest {

    public String transaction;
    public WeiboMultiMessage multiMessage;
}
