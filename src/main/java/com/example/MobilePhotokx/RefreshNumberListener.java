/*
 * Callback that hands a number string to whoever registered it.
 */
package com.example.MobilePhotokx;

public interface RefreshNumberListener {
	public void refreshNumber(String number);
}
