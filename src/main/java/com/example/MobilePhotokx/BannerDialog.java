/*
 * Shows a full-screen banner image loaded from a local file and, when the image is tapped, opens
 * an optional link in a viewing activity. The constructor builds an inner Dialog with the mask
 * style and wires up the image click. showDialog and hidDialog show and dismiss only that inner
 * dialog, not this Dialog subclass.
 */
package com.example.MobilePhotokx;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;

public class BannerDialog extends Dialog {
    private Context context;
    private Dialog dialog;
    private TextView textView;
    private MoneyListener moneyListener;

    public BannerDialog(Context cont, final String path, final String url){
        super(cont);

        context = cont;

        dialog = new Dialog(context, R.style.mask_dialog);
        LinearLayout popView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.banner_dialog_layout, null);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(popView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        dialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);

        ImageView imageView = (ImageView)popView.findViewById(R.id.imageview);
        // Picasso loads the file asynchronously and shows the grid background colour until the
        // image arrives.
        Picasso.with(context).load(new File(path)).placeholder(R.color.grid_back).into(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty url makes the tap do nothing. Otherwise the url is parsed as a Uri and
                // sent as ACTION_VIEW, so a web address, for example, opens in a browser.
                if(!"".equals(url)){
                    Uri uri =  Uri.parse(url);
                    Intent it =  new  Intent(Intent.ACTION_VIEW,uri);
                    context.startActivity(it);
                }
            }
        });
    }

    public void showDialog(){
        dialog.show();
    }

    public void hidDialog(){
        dialog.dismiss();
    }
}
