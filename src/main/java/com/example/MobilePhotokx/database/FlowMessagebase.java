/*
 * Reuses every method of FlowHottestMessagebase, unchanged, on the flow_message table.
 */
package com.example.MobilePhotokx.database;

import android.content.Context;

/**
 * 这里是我的漂流照片的评论数据库：和最热漂流照片的评论同样的行和规则，放在自己的表里
 */
public class FlowMessagebase extends FlowHottestMessagebase {

	public FlowMessagebase(Context context) {
		super(context, "flow_message");
	}
}
