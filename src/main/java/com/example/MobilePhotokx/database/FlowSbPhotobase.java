/*
 * Reuses every method of FlowHottestPhotobase, with the same columns, on the separate flow_sb_list
 * table.
 */
package com.example.MobilePhotokx.database;

import android.content.Context;

/**
 * 这里是某个用户的漂流照片的数据库：和最热漂流照片同样的行和规则，放在自己的表里，后加载的页排在后面
 */
public class FlowSbPhotobase extends FlowHottestPhotobase {

	public FlowSbPhotobase(Context context) {
		super(context, "flow_sb_list");
	}
}
