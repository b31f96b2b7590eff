/*
 * Callback that hands a server-confirmed nickname back to the dialog's owner.
 */
package com.example.MobilePhotokx;

/* 
 * 自定义对话框监听器 
 */  
public interface SetNameListener {
	public void displayName(String nickName);
}
