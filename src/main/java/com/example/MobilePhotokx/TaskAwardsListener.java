/*
 * Single-method callback interface; implementers supply GetMyAwards, which takes no arguments.
 */
package com.example.MobilePhotokx;

public interface TaskAwardsListener {
	public void GetMyAwards();
}
