/*
 * Builds toasts that show text in the app's simple_toast layout, centered on screen, in place of
 * the platform's default toast view. The static factory returns a plain Toast that is configured
 * but not yet shown.
 */
package com.example.MobilePhotokx.webtool;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.R;

public class SimpleToast extends Toast {

	public SimpleToast(Context context) {
		super(context);
	}
	
	public static Toast makeText(Context context, CharSequence text, int duration){
		Toast toast = new Toast(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		// The layout must contain a TextView with id message_display, or the setText call below
		// fails.
		View v = inflater.inflate(R.layout.simple_toast, null);
		TextView texttoast = (TextView) v.findViewById(R.id.message_display);
		texttoast.setText(text);
		toast.setView(v);
		toast.setGravity(Gravity.CENTER, 0, 0 );
		toast.setDuration(duration);
		 
		return toast;
	}
}
