/*
 * An ImageView measured as a square whose side is the width the parent allows, whatever height was
 * asked for.
 */
package com.example.MobilePhotokx.controltool;

import android.content.Context;
import android.widget.ImageView;

public class SquareLayout extends ImageView {

    public SquareLayout(Context context) {
        super(context);
    }

    /**
     * Forces a square: the width comes from the parent's spec, and the height is set to the same
     * value, both EXACTLY.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec));
        // getDefaultSize gives the spec's size for EXACTLY and AT_MOST but the passed 0 for
        // UNSPECIFIED. A parent that leaves the width unspecified therefore gets a 0 by 0 view.
        int childWidthSize = getMeasuredWidth();
        // 高度和宽度一样
        heightMeasureSpec = widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                childWidthSize, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
