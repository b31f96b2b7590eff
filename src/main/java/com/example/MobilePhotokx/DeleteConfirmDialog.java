/*
 * Shows a confirmation dialog with custom message text; the confirm button calls a DeleteListener
 * and the cancel button closes the dialog. The layout lives in an inner Dialog with the mask
 * style, and showDialog and hidDialog act on that inner dialog.
 */
package com.example.MobilePhotokx;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DeleteConfirmDialog extends Dialog {
    private Dialog dialog;
    private TextView textView;
    private DeleteListener dialogListener;

    public DeleteConfirmDialog(Context context, String text){
        super(context);

        dialog = new Dialog(context, R.style.mask_dialog);
        LinearLayout popView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.text_dialog_layout, null);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(popView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        dialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);

        textView = (TextView)popView.findViewById(R.id.info_txt);
        textView.setText(text);

        Button btn_ok = (Button)popView.findViewById(R.id.nickname_ok);
        Button btn_cancle = (Button)popView.findViewById(R.id.nickname_cancel);

        // Confirm leaves the dialog open, so closing it is up to the listener, for example by
        // calling hidDialog. setDialogListener must be called before the first tap because the
        // field starts out null.
        btn_ok.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                dialogListener.deleteUser();
            }
        });

        // Cancel only closes the dialog and does not notify the listener.
        btn_cancle.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public void setDialogListener(DeleteListener listener){
        dialogListener = listener;
    }

    public void showDialog(){
        dialog.show();
    }

    public void hidDialog(){
        dialog.dismiss();
    }
}
