package com.example.MobilePhotokx.contants;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class UIToast {
	/**
	 * Shows a new custom toast, centered, with duration 0, which equals Toast.LENGTH_SHORT.
	 */
	public static void showToast(Context ctx,String text){
		new InfoToast(ctx);
		Toast toast =InfoToast.makeText(ctx, text, Gravity.CENTER, 0);
		toast.show();
	}
	public static void showToast(Context ctx,String text,int gravity){
		new InfoToast(ctx);
		Toast toast =InfoToast.makeText(ctx, text, gravity, 0);
		toast.show();
	}
	public static void showToast(Context ctx,String text,int gravity,int offsetY){
		new InfoToast(ctx);
		Toast toast=InfoToast.makeText(ctx, text, gravity, offsetY);
		toast.show();
	}

}
