/*
 * Holds global dev and debug flags plus three parallel arrays that give, for each of three apps,
 * its icon, its disabled icon and its display name.
 */
package com.example.MobilePhotokx.contants;

import com.example.MobilePhotokx.R;

public class Global {
    public static boolean isDev = false;
    public static boolean isDebug = false;
	/**
	 * Entries at the same index belong together across AppIcons, AppIconsDisable and AppName, so
	 * keep all three the same length and order.
	 */
	public static int[] AppIcons=new int[]{R.drawable.icon_wechat,R.drawable.icon_circle,R.drawable.icon_weibo};
	public static int[] AppIconsDisable=new int[]{R.drawable.icon_wechat_none,R.drawable.icon_circle_none,R.drawable.icon_weibo_none};
	public static String[] AppName=new String[]{"微信","朋友圈","微博"};
}
