package com.example.MobilePhotokx.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.RewardActivity;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.database.FlowHottestPhotobase;
import com.example.MobilePhotokx.soaptool.PraisePhoto;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.tools.FormatterTime;
import com.example.MobilePhotokx.tools.Logger;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Grid of the hottest drift photos for RewardActivity. Rows are the maps of
 * FlowHottestPhotobase.GetAllImageItem (String values). The praise button praises the photo as
 * FlowHottestDetailAdapter's does. The comment button opens the activity's reply toolbar and a long
 * press on the image opens its action sheet, both through the ToolbarCallback.
 */
public class FlowItemAdapter extends BaseAdapter {

    private Activity mActivity;
    private LayoutInflater mInflater;
    private ArrayList<HashMap<String, Object>> flist = new ArrayList<HashMap<String, Object>>();
    private String androidId, myNumber;
    private Typeface iconfontFace;
    private RewardActivity.ToolbarCallback callback;
    private FlowHottestPhotobase flowPhotobase;
    private int currentIndex = -1;

    public FlowItemAdapter(Activity activity, String androidId, String number, RewardActivity.ToolbarCallback callback) {
        this.mActivity = activity;
        this.androidId = androidId;
        this.myNumber = number;
        this.callback = callback;
        flowPhotobase = new FlowHottestPhotobase(activity);
        mInflater = LayoutInflater.from(activity);
        // The icon glyphs in the praise and comment labels only render with this face.
        iconfontFace = Typeface.createFromAsset(activity.getAssets(), "iconfont/iconfont.ttf");
    }

    /**
     * Keeps the caller's list as is. Nothing is redrawn until notifyDataSetChanged is called.
     */
    public void setData(ArrayList<HashMap<String, Object>> list) {
        this.flist = list;
    }

    @Override
    public int getCount() {
        return flist.size();
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return flist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every row is a drift item keyed by sender_number, so there is one type, 0 (type 1, the
     * own-photo rows keyed by fromNumber, never occurs here).
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * The position last passed to showActionSheet, -1 before any long press.
     */
    public int getSelectedIndex() {
        return currentIndex;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.main_flow_layout, null);
            holder = new ViewHolder();
            holder.tv_time = (TextView) convertView.findViewById(R.id.send_time);
            holder.imageView = (ImageView) convertView.findViewById(R.id.gridImageView);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            holder.tv_commend = (TextView) convertView.findViewById(R.id.message_display);
            holder.tv_sender = (TextView) convertView.findViewById(R.id.from_sb);
            holder.btn_follow = (Button) convertView.findViewById(R.id.btn_follow);
            holder.btn_commend = (Button) convertView.findViewById(R.id.btn_commend);
            holder.btn_praise = (Button) convertView.findViewById(R.id.btn_praise);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HashMap<String, Object> item = flist.get(position);
        final String pic_id = (String) item.get("pic_id");
        String pic_url = (String) item.get("pic_url");
        String str_time = (String) item.get("take_time");
        String str_message = (String) item.get("message");
        final String sender = (String) item.get("sender");
        String praised = (String) item.get("praised");
        String collect_num = (String) item.get("collect_num");
        // An empty sender is shown under the fixed anonymous name "佚名".
        String user_name = sender.equals("") ? "佚名" : sender;

        // take_time comes already formatted from the database.
        holder.tv_time.setText(str_time);

        if (str_message == null || "".equals(str_message)) {
            holder.tv_commend.setVisibility(View.GONE);
        } else {
            holder.tv_commend.setVisibility(View.VISIBLE);
            holder.tv_commend.setText(str_message);
        }

        holder.tv_sender.setText(FormatterTime.StringFormatter(user_name));

        // "0" keeps the neutral colour, anything else is orange.
        if (praised.equals("0")) {
            holder.btn_praise.setTextColor(mActivity.getResources().getColor(R.color.no_state));
        } else {
            holder.btn_praise.setTextColor(mActivity.getResources().getColor(R.color.orange));
        }
        holder.btn_praise.setText(mActivity.getString(R.string.icon_praise) + " " + collect_num);
        holder.btn_praise.setTypeface(iconfontFace);

        holder.btn_follow.setVisibility(View.GONE);
        holder.btn_commend.setText(mActivity.getString(R.string.icon_command) + " 悄悄话");
        holder.btn_commend.setTypeface(iconfontFace);

        holder.imageView.setTag(pic_url);
        Picasso.with(mActivity).load(pic_url).resize(400, 300).centerCrop()
                .placeholder(R.color.grid_back).error(R.drawable.fail_loading)
                .into(holder.imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        holder.progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        holder.progressBar.setVisibility(View.GONE);
                    }
                });

        holder.btn_praise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YoYo.with(Techniques.RubberBand).duration(1000).playOn(holder.btn_praise);

                Handler handler_praise = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        Bundle b = msg.getData();
                        GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
                        if (response.success) {
                            // Counts up from the map's value at reply time, e.g. "12" becomes 13;
                            // the row map and the database get the same state.
                            int p_num = Integer.parseInt(item.get("collect_num").toString());
                            p_num = p_num + 1;
                            item.put("collect_num", "" + p_num);
                            item.put("praised", "1");
                            flowPhotobase.UpdatePraiseNumber(pic_id, p_num);

                            holder.btn_praise.setText(mActivity.getString(R.string.icon_praise) + " " + p_num);
                            holder.btn_praise.setTextColor(mActivity.getResources().getColor(R.color.orange));
                        }
                    }
                };
                PraisePhoto praisePhoto = new PraisePhoto(pic_id, myNumber, handler_praise);
                praisePhoto.start();
            }
        });

        holder.btn_commend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.showTextBox(pic_id, sender);
            }
        });

        // Returning true consumes the long press.
        holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Logger.e("long", "click");
                currentIndex = position;
                callback.showActionSheet(position);
                return true;
            }
        });

        return convertView;
    }

    static class ViewHolder {
        Button btn_follow;
        Button btn_commend;
        Button btn_praise;
        ImageView imageView;
        ProgressBar progressBar;
        TextView tv_commend;
        TextView tv_time;
        TextView tv_sender;
    }
}
