/*
 * Single callback whose implementers are notified through setDone, without arguments.
 */
package com.example.MobilePhotokx.webtool;

public interface SetListener {
	public void setDone();
}
