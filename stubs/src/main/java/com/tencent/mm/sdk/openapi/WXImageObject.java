// A stand-in for the WeChat SDK's WXImageObject (old openapi package), written from this app's
// callers: an image shared by its local file path.
package com.tencent.mm.sdk.openapi;

public class WXImageObject {

    public String imagePath;
}
