/*
 * Builds toasts that show their text inside the app's own toast_layout view rather than the
 * platform's default look. The two makeText variants inflate the same layout, put the text into
 * message_display and set gravity and duration; they differ only in the vertical offset.
 */
package com.example.MobilePhotokx.contants;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.R;

public class InfoToast extends Toast {

	public InfoToast(Context context) {
		super(context);
	}

	/**
	 * Returns a new plain Toast, not an InfoToast, and does not show it, so callers must call
	 * show(). Both x and y offsets are zero.
	 */
	public static Toast makeText(Context context, CharSequence text,int gravity,int duration) {
		Toast result = new Toast(context);

		LayoutInflater inflate = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflate.inflate(R.layout.toast_layout, null);
		TextView tv = (TextView) v.findViewById(R.id.message_display);
		tv.setText(text);
		result.setView(v);
		result.setGravity(gravity, 0, 0);
		result.setDuration(duration);

		return result;
	}
    public static Toast makeText(Context context, CharSequence text,int gravity,int bottomDis,int duration) {
        Toast result = new Toast(context);

        LayoutInflater inflate = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflate.inflate(R.layout.toast_layout, null);
        TextView tv = (TextView) v.findViewById(R.id.message_display);
        tv.setText(text);
        result.setView(v);
        // bottomDis is the y offset in pixels from the gravity edge: with Gravity.BOTTOM and 100,
        // the toast sits 100 px above the bottom.
        result.setGravity(gravity, 0, bottomDis);
        result.setDuration(duration);

        return result;
    }
}
