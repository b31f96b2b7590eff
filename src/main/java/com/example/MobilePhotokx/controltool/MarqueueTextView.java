package com.example.MobilePhotokx.controltool;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line banner that moves its text to the left. The caller widens the view to the text
 * (setWidth(getTextWidth())) and starts the scroll; once the text has left on the left it comes
 * back in from the right edge of the screen.
 */
public class MarqueueTextView extends TextView {

	// Pixels moved on each step.
	private static final int STEP = 2;

	private int period;
	private int screenWidth;

	private final Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			int x = getScrollX() + STEP;
			if (x > getTextWidth()) {
				x = -screenWidth;
			}
			scrollTo(x, 0);
			postDelayed(this, period);
		}
	};

	public MarqueueTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @return the width in pixels the current text needs on one line, paddings included
	 */
	public int getTextWidth() {
		return (int) Math.ceil(getPaint().measureText(getText().toString()))
				+ getCompoundPaddingLeft() + getCompoundPaddingRight();
	}

	/**
	 * Moves the text one step to the left every period milliseconds, from where it is now.
	 */
	public void startScroll(int period, int screenWidth) {
		this.period = period;
		this.screenWidth = screenWidth;
		removeCallbacks(scrollRunnable);
		postDelayed(scrollRunnable, period);
	}

	public void scrollToStart() {
		scrollTo(0, 0);
	}

	public void stopScroll() {
		removeCallbacks(scrollRunnable);
	}
}
