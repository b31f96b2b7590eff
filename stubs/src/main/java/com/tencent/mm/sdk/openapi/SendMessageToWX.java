// A stand-in for the WeChat SDK's SendMessageToWX (old openapi package), written from this app's
// callers: only the share request and its fields.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

    public static class Req {
        public String transaction;
        public WXMediaMessage message;
        /** 0 = chat, 1 = Moments. */
        public int scene;
    }
}
