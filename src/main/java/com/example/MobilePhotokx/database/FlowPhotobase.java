/*
 * Keeps the drift photo list in the flow_list table with an extra pic_index column, which the
 * two-argument InsertFlowItem fills.
 */
package com.example.MobilePhotokx.database;

import android.content.ContentValues;
import android.content.Context;

import java.util.HashMap;

/**
 * 这里是我的漂流照片的数据库：和最热漂流照片同样的行和规则，放在 flow_list 表里，多一列 pic_index；
 * 按服务器返回的顺序（页内即 pic_index 的顺序，后加载的页排在后面）
 */
public class FlowPhotobase extends FlowHottestPhotobase {

	public FlowPhotobase(Context context) {
		// Starts with a comma because the text is appended right after the expanded column.
		super(context, "flow_list", ",pic_index int DEFAULT '0'");
	}

	/**
	 * 添加值
	 * 
	 * @param flow_item
	 * @param pic_index 在这一页中的位置，从1开始
	 */
	public void InsertFlowItem(HashMap<String, String> flow_item, int pic_index) {
		ContentValues cv = new ContentValues();
		// Put in first. The parent then adds the shared columns into this same ContentValues and
		// skips the whole insert if pic_id is already stored.
		cv.put("pic_index", pic_index);
		InsertFlowItem(flow_item, cv);
	}
}
