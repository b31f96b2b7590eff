/*
 * Callback that passes one string name back to its implementer.
 */
package com.example.MobilePhotokx;

public interface AddMessageListener{
    void sendMyMessage(String name); //使用接口,当我们完成了一些工作后--》调用我们写的sendMyMessage就可以了。
}
