// A stand-in for the WeChat SDK's WXMediaMessage (old openapi package), written from this app's
// callers: the shared image and its thumbnail bytes.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

    public WXImageObject mediaObject;
    public byte[] thumbData;
}
