/*
 * Single callback whose implementers are notified through leaveDone, without arguments.
 */
package com.example.MobilePhotokx.webtool;

public interface LeaveMessageListener {
	public void leaveDone();
}
