/*
 * ImageView that always measures its height as three quarters of its width, so it forms a 4:3 box
 * whatever height the layout asks for.
 */
package com.example.MobilePhotokx.controltool;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class Rect43Layout extends ImageView {
	public Rect43Layout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Rect43Layout(Context context) {
        super(context);
    }

    public Rect43Layout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
 
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Resolves the width from the parent's spec first so getMeasuredWidth can be read below.
        // The default size of 0 is used only when the spec is UNSPECIFIED.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec));
        // 得到MyImageView的宽度
        int childWidthSize = getMeasuredWidth();
        int childHeightSize = getMeasuredHeight();
       //强制改变视图的大小，在(长宽比为4:3)模式下设置ImageView的大小
        heightMeasureSpec = widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                childWidthSize, MeasureSpec.EXACTLY);
        // Overwrites the height spec set just above. For example, a view 400 px wide gets
        // (int)(400*3/4.0) = 300 px as its exact height.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(childWidthSize*3/4.0), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
