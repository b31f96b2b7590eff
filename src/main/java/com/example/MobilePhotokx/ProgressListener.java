/*
 * Single-method callback for being told that sending has finished.
 */
package com.example.MobilePhotokx;

public interface ProgressListener {
	void finishSending();
}
