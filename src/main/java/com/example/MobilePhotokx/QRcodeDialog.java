/*
 * Shows the QR code layout in a mask-styled dialog that closes when the user taps outside it. The
 * class extends Dialog but shows and dismisses a separate inner Dialog, so callers must use
 * showDialog and hideDialog to reach what the user sees.
 */
package com.example.MobilePhotokx;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.LinearLayout;

public class QRcodeDialog extends Dialog{
	private Dialog dialog;
	public QRcodeDialog(Context context) {
		super(context);
		dialog = new Dialog(context, R.style.mask_dialog);
		LinearLayout popView = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.qr_code_layout, null);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(popView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
	}
	
	public void showDialog()
	{
		dialog.show();
	}
	public void hideDialog()
	{
		dialog.dismiss();
	}
}
