/*
 * Interface for a loading view that lets callers set the label for the pull, release and
 * refreshing states, the last-updated text, the icon drawable and the label typeface.
 */
package com.example.MobilePhotokx.controltool;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {
	/**
	 * 下拉label文字
	 * 
	 * @param pullLabel
	 */
	public void setPullLabel(CharSequence pullLabel);

	/**
	 * 释放label文字
	 * 
	 * @param releaseLabel
	 */
	public void setReleaseLabel(CharSequence releaseLabel);

	/**
	 * 设置刷新label文字
	 * 
	 * @param refreshingLabel
	 */
	public void setRefreshingLabel(CharSequence refreshingLabel);

	public void setLastUpdatedLabel(CharSequence label);

	public void setLoadingDrawable(Drawable drawable);

	public void setTextTypeface(Typeface tf);
}
