/*
 * Builds a custom toast through InfoToast.makeText and shows it at once. Overloads fill in
 * Gravity.CENTER and Toast.LENGTH_SHORT for any argument that is left out.
 */
package com.example.MobilePhotokx.contants;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class UIToast {
	/**
	 * Shows a new custom toast, centered, for Toast.LENGTH_SHORT.
	 */
	public static void showToast(Context ctx,String text){
		Toast toast =InfoToast.makeText(ctx, text, Gravity.CENTER, Toast.LENGTH_SHORT);
		toast.show();
	}
	public static void showToast(Context ctx,String text,int gravity){
		Toast toast =InfoToast.makeText(ctx, text, gravity, Toast.LENGTH_SHORT);
		toast.show();
	}
	public static void showToast(Context ctx,String text,int gravity,int duration){
		Toast toast=InfoToast.makeText(ctx, text, gravity, duration);
		toast.show();
	}

}
