/*
 * Turns every fling, whatever its direction or speed, into an empty message with what 0 on the
 * given Handler.
 */
package com.example.MobilePhotokx.tools;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 滑动（fling）时给 handler 发一个消息
 */
public class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {

	private Handler mHandler;

	public MyOnGestureListener(Handler handler) {
		mHandler = handler;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		mHandler.sendEmptyMessage(0);
		// Returning true marks the fling as handled.
		return true;
	}
}
