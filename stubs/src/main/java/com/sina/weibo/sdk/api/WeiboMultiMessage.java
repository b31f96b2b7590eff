// A stand-in for the Weibo SDK's WeiboMultiMessage, written from this app's callers: a message
// carrying one image.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

    public ImageObject imageObject;
}
