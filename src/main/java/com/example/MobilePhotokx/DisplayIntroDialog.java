/*
 * Pops up an introduction text chosen by an operation type, inside an inner Dialog sized to wrap
 * its content. OpenDialog shows that inner dialog.
 */
package com.example.MobilePhotokx;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DisplayIntroDialog extends Dialog{
    private Context mcontext;
    private Dialog dialog;

    public DisplayIntroDialog(final Context context, int op_type){
        super(context);

        mcontext = context;

        dialog = new Dialog(context, R.style.mask_dialog);
        RelativeLayout popView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.introduction_layout, null);

        // Touching outside the box closes the introduction.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(popView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);

        TextView textView = (TextView)popView.findViewById(R.id.intro_txt);

        // 0 selects the blink text, 1 the flow text and 2 the multi text; any other value leaves
        // whatever text the layout defines.
        switch (op_type){
            case 0:
                textView.setText(R.string.blink_introduction);
                break;
            case 1:
                textView.setText(R.string.flow_introduction);
                break;
            case 2:
                textView.setText(R.string.multi_introduction);
                break;
        }
    }

    public void OpenDialog(){
        dialog.show();
    }
}
