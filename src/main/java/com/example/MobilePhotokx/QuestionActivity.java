/*
 * Shows an expandable list of questions, filled by QuestionListViewAdapter, in a full-screen
 * dialog. The constructor inflates the list layout into a separate inner Dialog that showDialog
 * and hideDialog open and dismiss; this class's own Dialog base is never shown by its code. The
 * back button, the back key and a tap outside the window all close it.
 */
package com.example.MobilePhotokx;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.example.MobilePhotokx.adapter.QuestionListViewAdapter;

public class QuestionActivity extends Dialog{
	private Dialog dialog;
	private LinearLayout popView;
	private ExpandableListView olist;
	private Button btn_back;
	private Context mcontext;
	public QuestionActivity(Context context) {
		super(context);
		mcontext = context;
		popView = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.qlist_layout, null);
		dialog = new Dialog(mcontext, R.style.view_dialog);
		dialog.setContentView(popView,new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		dialog.setCanceledOnTouchOutside(true);
		// The listener returns true for every key, so the dialog consumes all key events. Only the
		// first, non-repeated back press closes it.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					hideDialog();
				}
				return true;
			}
		});
		btn_back = (Button) popView.findViewById(R.id.btn_back);
		olist = (ExpandableListView) popView.findViewById(R.id.expandableListView);
		QuestionListViewAdapter questionListViewAdapter=new
				
				QuestionListViewAdapter(mcontext);
		olist.setAdapter(questionListViewAdapter);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDialog();
			}
		});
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
