/*
 * Declares a public static string naming the subtitle-update broadcast action.
 */
package com.example.MobilePhotokx;

public class ACTION {
	public static String boardcast_subtitle = "com.bsq.mobile.SUBTITLE_UPDATE";
}
