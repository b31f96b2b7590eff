/*
 * Builds an action sheet with save, delete and cancel buttons and forwards each tap to an
 * ActionSheetListener as a numeric code. The constructor inflates the layout into its own inner
 * PopupWindow, and that window, returned by getWindow, holds the layout rather than this object.
 * The caller shows and dismisses the window obtained from getWindow.
 */
package com.example.MobilePhotokx;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

public class ActionSheetPopupWindow extends PopupWindow{
    private Button btn_save;
    private Button btn_delete;
    private Button btn_cancel;

    private View view;
    private PopupWindow popupWindow;
    private ActionSheetListener listener;

    public ActionSheetPopupWindow(Context context, final ActionSheetListener listener){
        this.listener = listener;
        view = LayoutInflater.from(context).inflate(R.layout.action_sheet_layout,null);
        // Full width with a fixed height of 200 pixels; touches outside the window may close it.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, 200);
        popupWindow.setOutsideTouchable(true);

        btn_save = (Button)view.findViewById(R.id.btn_save);
        btn_delete = (Button)view.findViewById(R.id.btn_delete);
        btn_cancel = (Button)view.findViewById(R.id.btn_cancel);

        // Tapping the sheet's background dismisses it, but the buttons below do not, so closing
        // after a button tap is left to the listener.
        view.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // Codes sent to the listener: save sends 1, delete sends 2, cancel sends 0.
        btn_save.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                listener.doOperation(1);
            }
        });

        btn_delete.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                listener.doOperation(2);
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                listener.doOperation(0);
            }
        });
    }

    public PopupWindow getWindow(){
        return popupWindow;
    }
}
