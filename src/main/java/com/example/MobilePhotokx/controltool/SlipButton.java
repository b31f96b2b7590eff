/*
 * Draws a two-state switch and flips it on every finished touch, redrawing and then calling the
 * listener with the stored name and the new state. setOnChangedListener keeps the name and the
 * listener together. Without a listener the switch still flips and redraws.
 */
package com.example.MobilePhotokx.controltool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An on/off switch: each tap turns it over and tells the listener the new state, with the name
 * given when the listener was set.
 */
public class SlipButton extends View {

	public interface OnChangedListener {
		public void OnChanged(String strName, boolean CheckState);
	}

	private boolean isChecked = false;
	private String strName;
	private OnChangedListener changedListener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnChangedListener(String name, OnChangedListener listener) {
		strName = name;
		changedListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_UP flips the state, so one tap flips it exactly once, whatever moves came
		// before it.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			isChecked = !isChecked;
			invalidate();
			if (changedListener != null) {
				changedListener.OnChanged(strName, isChecked);
			}
		}
		// Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
		// coming here; otherwise ACTION_UP would never arrive.
		return true;
	}

	/**
	 * A track, orange when on and grey when off, with the knob at the right or the left end.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		paint.setColor(isChecked ? Color.rgb(0xFF, 0x88, 0x00) : Color.LTGRAY);
		canvas.drawRoundRect(0, 0, width, height, height / 2f, height / 2f, paint);
		paint.setColor(Color.WHITE);
		// Two pixels less than half the height, so a thin band of the track shows around the knob.
		float radius = height / 2f - 2;
		// The knob centre x for width 100 and height 40 is 80 when on and 20 when off.
		canvas.drawCircle(isChecked ? width - height / 2f : height / 2f, height / 2f, radius, paint);
	}
}
