/*
 * Takes a Context when built and keeps no state or behaviour.
 */
package com.example.MobilePhotokx.webtool;

import android.content.Context;

/**
 * The drift adapters create one of these, but nothing calls it afterwards.
 */
public class ImageDownLoader {

	public ImageDownLoader(Context context) {
	}
}
