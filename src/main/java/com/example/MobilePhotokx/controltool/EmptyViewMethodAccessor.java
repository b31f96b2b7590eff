package com.example.MobilePhotokx.controltool;

import android.view.View;

/**
 * Simple interface to allow for the setting of the Empty View
 * 
 */
public interface EmptyViewMethodAccessor {

	/**
	 * @param emptyView
	 *            - View to set as Empty View
	 */
	public void setEmptyView(View emptyView);

	/**
	 * @param emptyView
	 *            - View to set as Empty View
	 */
	public void setEmptyViewInternal(View emptyView);

}
