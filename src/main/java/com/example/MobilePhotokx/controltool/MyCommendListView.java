package com.example.MobilePhotokx.controltool;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The comment list inside a grid cell. It does not scroll by itself: it is measured tall enough
 * for all its rows, so the cell grows with the comments.
 */
public class MyCommendListView extends ListView {

	public MyCommendListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with the largest size a spec can hold makes ListView measure every row.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
