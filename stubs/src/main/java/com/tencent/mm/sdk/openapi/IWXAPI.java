// A stand-in for the WeChat SDK's IWXAPI (old openapi package), written from this app's callers:
// only the members the share screen and the share-target list call.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(SendMessageToWX.Req req);
}
