// A stand-in for the Weibo SDK's ImageObject, written from this app's callers: an image shared by
// its local file path.
package com.sina.weibo.sdk.api;

public class ImageObject {

    public String imagePath;
}
