/*
 * Backs a list view of photo posts, each row a string map showing time, optional message, sender,
 * a praise count, a follow toggle and a comment button, with the image loaded through Picasso.
 * Rows come from setListItemAll or from a fresh read of the local FlowHottestPhotobase. Praise,
 * follow, unfollow and delete each start a request object with a Handler; on a successful response
 * the handler writes the change to the database, replaces the whole list with a new read from it
 * and calls notifyDataSetChanged. Comment and long press go to the activity's ToolbarCallback, and
 * the sender name and image open other activities.
 */
package com.example.MobilePhotokx.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.example.MobilePhotokx.ViewHottestFlowsActivity;
import com.example.MobilePhotokx.ViewSbFlowsActivity;
import com.example.MobilePhotokx.ViewWebPictureActivity;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.database.FlowHottestPhotobase;
import com.example.MobilePhotokx.soaptool.CancelFollowUser;
import com.example.MobilePhotokx.soaptool.DeleteFlowPicbyID;
import com.example.MobilePhotokx.soaptool.FollowUser;
import com.example.MobilePhotokx.soaptool.PraisePhoto;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.tools.FormatterTime;
import com.example.MobilePhotokx.tools.Logger;
import com.example.MobilePhotokx.webtool.ImageDownLoader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class FlowHottestDetailAdapter extends BaseAdapter {

    private Activity mActivity;
    private ImageDownLoader imageDownLoader;
    private LayoutInflater mInflater;
    private FlowHottestPhotobase flowPhotobase;
    /**
     * Set only inside getCount, so getPicId and getMessage see the size from the list view's last
     * getCount call; any position at or beyond it makes them return null.
     */
    private int count = 0;
    /**
     * Each map is one row keyed by names such as "pic_id" and "collect_num". The list is replaced
     * as a whole by setListItemAll and by every successful reply, which reads it back from
     * flowPhotobase.
     */
    private ArrayList<HashMap<String,String>> img_url;
    /**
     * myNumber is compared with each row's "sender_number" to tell the user's own posts from
     * others', and is sent with praise, follow and delete requests.
     */
    private String myNumber,androidId;
    /**
     * Applied to the praise and comment buttons so their icon strings draw as glyphs from the
     * font.
     */
    private Typeface iconfontFace;
    private ViewHottestFlowsActivity.ToolbarCallback callback;

    /**
     * The list starts empty, so getCount returns 0 until setListItemAll is called or a reply
     * reloads the database.
     */
    public FlowHottestDetailAdapter(Activity activity, String num, String id, ViewHottestFlowsActivity.ToolbarCallback callback)
    {
        this.mActivity = activity;
        this.myNumber = num;
        this.androidId = id;
        this.callback = callback;
        flowPhotobase = new FlowHottestPhotobase(mActivity);
        mInflater = LayoutInflater.from(activity);
        img_url = new ArrayList<HashMap<String,String>>();
        imageDownLoader = new ImageDownLoader(activity);

        // The font file must be present at this path in the app assets.
        iconfontFace = Typeface.createFromAsset(activity.getAssets(), "iconfont/iconfont.ttf");
    }

    /**
     * Keeps the caller's list reference itself and does not call notifyDataSetChanged; the caller
     * has to do that.
     */
    public void setListItemAll(ArrayList<HashMap<String,String>> list){
        this.img_url = list;
    }

    @Override
    public int getCount() {
        count = img_url.size();
        return count;
    }

    @Override
    public HashMap<String,String> getItem(int i) {
        return img_url.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Sends a delete request for the row's picture. The number argument is empty when the post is
     * the user's own and myNumber otherwise: with sender "123" and myNumber "123" it sends "",
     * with sender "456" it sends "123". On success the record is removed by id and the list is
     * reloaded.
     */
    public void deleteItem(final int position){

        // The id is taken now, as earlier deletions or a reload may move the row before the reply.
        final String pic_id = getPicId(position);
        Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg)
            {
                Bundle b = msg.getData();
                GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
                if (response.success)
                {
                    flowPhotobase.DeleteRecord(pic_id);
                    img_url = flowPhotobase.GetAllImageList();
                    notifyDataSetChanged();
               }

            }
        };
        // Read at call time, so position must be inside the current list or get throws.
        String number = img_url.get(position).get("sender_number").toString();
        if (number.equals(myNumber)) {
            number = "";
        }
        else {
            number = myNumber;
        }
        DeleteFlowPicbyID delete = new DeleteFlowPicbyID(getPicId(position),number,handler);
        delete.start();
    }

    /**
     * Returns null when position is not below the cached count, for example before getCount has
     * run.
     */
    public String getPicId(int position){
        return position<count?img_url.get(position).get("pic_id").toString():null;
    }

    public String getMessage(int position)
    {
        return position<count?img_url.get(position).get("message").toString():null;
    }

    /**
     * Each bind creates new listeners, so every listener captures this row's values and its
     * position i rather than those of an earlier row shown in the same recycled view.
     */
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        final ViewHolder holder;
        if (convertView == null)
        {
            // Inflated with a null parent, and the holder is stored as the view's tag so a
            // recycled view skips the findViewById lookups.
            convertView = mInflater.inflate(R.layout.main_flow_layout, null);

            holder = new ViewHolder();
            holder.time_textview = (TextView)convertView.findViewById(R.id.send_time);
            holder.image=(ImageView)convertView.findViewById(R.id.gridImageView);
            holder.btn_praise = (Button)convertView.findViewById(R.id.btn_praise);
            holder.from_sb = (TextView)convertView.findViewById(R.id.from_sb);
            holder.mess_display = (TextView)convertView.findViewById(R.id.message_display);
            holder.btn_commend = (Button)convertView.findViewById(R.id.btn_commend);
            holder.btn_follow = (Button)convertView.findViewById(R.id.btn_follow);
            holder.progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar);
            convertView.setTag(holder);
        }else
        {
            holder=(ViewHolder)convertView.getTag();
        }

        //从view中取得holder

        HashMap<String,String> tmp = img_url.get(i);
        //取得对应的照片
        // Every row map must hold all of these keys. A missing key makes toString throw a
        // NullPointerException.
        final String pic_id = tmp.get("pic_id").toString();
        final String picUrl = tmp.get("pic_url").toString();
        final String str_time = tmp.get("take_time").toString();
        final String str_message = tmp.get("message").toString();
        final String sender = tmp.get("sender").toString();
        final String sender_number = tmp.get("sender_number").toString();
        final String collect_num = tmp.get("collect_num").toString();
        final String praised = tmp.get("praised").toString();
        final String followed = tmp.get("followed").toString();

        holder.time_textview.setText(str_time);



        // An empty message sets the text view to GONE so it takes no space; VISIBLE is set again
        // because a recycled view may still be hidden.
        if (str_message.length()>0)
        {
            holder.mess_display.setVisibility(View.VISIBLE);
            holder.mess_display.setText(str_message);
        }
        else
        {
            holder.mess_display.setVisibility(View.GONE);
        }

        // An empty sender is shown as the fixed name "佚名".
        String user_name = sender.equals("")?"佚名":sender;
        holder.from_sb.setText(FormatterTime.StringFormatter(user_name));

        // "0" means the user has not praised this photo; any other value colors the button orange.
        if (praised.equals("0"))
        {
            holder.btn_praise.setTextColor(mActivity.getResources().getColor(R.color.no_state));
        }
        else
        {
            holder.btn_praise.setTextColor(mActivity.getResources().getColor(R.color.orange));
        }
        // Button text is the praise icon, a space, then the count, for example the icon followed
        // by " 12".
        holder.btn_praise.setText(mActivity.getString(R.string.icon_praise)+" "+collect_num);
        holder.btn_praise.setTypeface(iconfontFace);

        Log.e("follow",sender_number+" "+myNumber);

        boolean is_followed = false;
        // The follow button is hidden on the user's own posts. For other posts "0" shows the
        // follow label; any other value shows the unfollow label and sets is_followed.
        if (sender_number.equals(myNumber))
        {
            holder.btn_follow.setVisibility(View.GONE);
        }
        else
        {
            if (followed.equals("0"))
            {
                holder.btn_follow.setText("关注");
            }
            else
            {
                holder.btn_follow.setText("取消关注");
                is_followed = true;
            }
            // VISIBLE must be set explicitly because a recycled row may have had the button set to
            // GONE.
            holder.btn_follow.setVisibility(View.VISIBLE);
        }
        holder.btn_commend.setText(mActivity.getString(R.string.icon_command)+" 悄悄话");
        holder.btn_commend.setTypeface(iconfontFace);

        holder.image.setTag(picUrl);
        // Scales the image to 400 by 300 and shows the grid_back color while loading or on
        // failure. Both callbacks hide the progress bar, so it goes away whether or not the load
        // works.
        Picasso.with(mActivity)
                .load(picUrl)
                .resize(400, 300)
                .placeholder(R.color.grid_back)
                .error(R.color.grid_back)
                .into(holder.image, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        holder.progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        holder.progressBar.setVisibility(View.GONE);
                    }
                });

        // Copied into a final local so the listeners below can capture it.
        final boolean finalIs_followed = is_followed;
        holder.btn_praise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The animation plays at once on click, before and regardless of the server's
                // reply.
                YoYo.with(Techniques.RubberBand)
                        .duration(1000)
                        .playOn(holder.btn_praise);

                // A Handler with no Looper argument binds to the creating thread, here the UI
                // thread inside a click, so handleMessage can touch views.
                Handler handler_praise = new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        Bundle b = msg.getData();
                        GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
                        if (response.success)
                        {
                            // Counts up from the map's value at reply time, e.g. "12" becomes 13.
                            // Both "collect_num" and "praised" are written to the database by the
                            // id, and the list is read again from it, as a deletion or reload
                            // since the click may have moved this row away from position i.
                            int p_num = Integer.parseInt(tmp.get("collect_num").toString());
                            p_num = p_num + 1;
                            tmp.put("collect_num",""+p_num);
                            tmp.put("praised","1");
                            String pic_id = tmp.get("pic_id").toString();
                            flowPhotobase.UpdatePraiseNumber(pic_id,p_num);
                            img_url = flowPhotobase.GetAllImageList();
                            notifyDataSetChanged();

                            // Sets the button directly to show the new count and color at once,
                            // besides the rebind from notifyDataSetChanged.
                            holder.btn_praise.setText(mActivity.getString(R.string.icon_praise)+" "+p_num);
                            holder.btn_praise.setTextColor(mActivity.getResources().getColor(R.color.orange));
                        }
                    }
                };
                String pic_id = tmp.get("pic_id").toString();
                Log.e("praise_id",pic_id);
                // The request carries the picture id and the user's number; the handler runs when
                // the request posts its response.
                PraisePhoto praisePhoto = new PraisePhoto(pic_id,myNumber,handler_praise);
                praisePhoto.start();
            }
        });

        // Opens the sender's own feed, passing the follow state read when this row was bound.
        holder.from_sb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(mActivity, ViewSbFlowsActivity.class);
                intent.putExtra("number", sender_number);
                intent.putExtra("name",sender);
                intent.putExtra("followed", finalIs_followed);
                mActivity.startActivity(intent);

            }
        });


        holder.btn_commend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Uses the position captured at bind, so getPicId can return null if the list has
                // shrunk below i since then.
                callback.showTextBox(getPicId(i), sender);

            }
        });

        holder.btn_follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Chooses follow or unfollow from the state at bind time; a reply reloads the
                // list, and rebinding refreshes this flag.
                if(finalIs_followed)
                {
                    CancelFollowUser(sender_number);
                }
                else
                {
                    FollowUser(sender_number);
                }

            }
        });

        // Opens the full picture with its url, sender and id, both flags set to true.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(mActivity, ViewWebPictureActivity.class);
                intent.putExtra("url", picUrl);
                intent.putExtra("sender", sender);
                intent.putExtra("sender_number", sender_number);
                intent.putExtra("id", pic_id);
                intent.putExtra("from_flow",true);
                intent.putExtra("from_top", true);
                mActivity.startActivity(intent);
            }
        });


        holder.image.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Logger.e("long","click");
                // Hands the row position to the activity, which shows the action sheet; returning
                // true consumes the long press so no click fires as well.
                callback.showActionSheet(i);
                return true;
            }
        });

        return convertView;
    }

    /**
     * Cached views of one row, kept in the row view's tag between binds.
     */
    static class ViewHolder {
        TextView from_sb,time_textview,mess_display;
        ImageView image;
        Button btn_praise,btn_commend,btn_follow;
        ProgressBar progressBar;
    }

    /**
     * On a successful response, passes the target number and true to UpdateFollowState, then
     * reloads and redraws the list so the button text follows the stored state.
     */
    private void FollowUser(final String toNumber)
    {
        Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                Bundle b = msg.getData();
                GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
                if (response.success)
                {
                    flowPhotobase.UpdateFollowState(toNumber, true);
                    img_url = flowPhotobase.GetAllImageList();
                    notifyDataSetChanged();
                }
            }
        };
        FollowUser followUser = new FollowUser(myNumber, toNumber, handler);
        followUser.start();
    }

    /**
     * Same flow as FollowUser with false, so a successful reply turns the button back to the
     * follow label after the reload.
     */
    private void CancelFollowUser(final String toNumber)
    {
        Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                Bundle b = msg.getData();
                GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
                if (response.success)
                {
                    flowPhotobase.UpdateFollowState(toNumber, false);
                    img_url = flowPhotobase.GetAllImageList();
                    notifyDataSetChanged();
                }
            }
        };
        CancelFollowUser cancelFollowUser = new CancelFollowUser(myNumber,toNumber,handler);
        cancelFollowUser.start();
    }
}
