/*
 * Shows a grid of app icons from AppIconAdapter in a dialog and passes the tapped cell to a
 * DialogListener as a share target index. The grid order and the index order differ, so the click
 * handler remaps them; callers open and close the inner dialog through OpenDialog and CloseDialog.
 */
package com.example.MobilePhotokx;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.example.MobilePhotokx.adapter.AppIconAdapter;

public class ShareToolDialog extends Dialog{
	private Dialog dialog;
	private GridView gridView;
	private DialogListener listener;
	
	public ShareToolDialog(Context context) {
		super(context);
		dialog=new Dialog(context,R.style.mask_dialog);
		LinearLayout popView=(LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_share_method,null);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(popView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		dialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);		
		gridView=(GridView) popView.findViewById(R.id.gridView);
		AppIconAdapter appIconAdapter=new AppIconAdapter(context);
		gridView.setAdapter(appIconAdapter);
	
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// maps the grid position to the share target index
				switch (position) {
				// Example: the first cell gives index 1, the second gives 2 and the third gives 0;
				// any later position gives no callback.
				case 0:
					listener.SharePhotoByIndex(1);
					break;
				case 1:
					listener.SharePhotoByIndex(2);
					break;			
				case 2:
					listener.SharePhotoByIndex(0);
				default:
					break;
				}
				
			}});
	}
	/**
	 * Must be called before the grid is tapped, because the click handler calls listener directly.
	 */
	public void setListener( DialogListener listener)
	{
		this.listener=listener;
	}
	
	public void OpenDialog()
	{
		dialog.show();	
	}
	public void CloseDialog()
	{
		dialog.dismiss();	
	}
	/**
	 * Receives the remapped index, not the grid position.
	 */
	public interface DialogListener{
		void SharePhotoByIndex(int index);
	}
}
