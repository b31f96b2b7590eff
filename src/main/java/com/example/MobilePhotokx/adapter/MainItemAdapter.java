/*
 * Feeds a ListView with two stacked sections: the user's own photos from mlist, one fixed menu
 * row, then flow photos from flist, whose first or last entry can be a placeholder or an end
 * marker. getItemViewType maps each position to one of five row types. getView, getItem,
 * deleteItem and showKeyBoard all subtract mlist.size() + 1 to turn a position into an flist
 * index. Taps call back into the host through MainActivity.Callback or open the host's reply
 * toolbar, and long presses show the host's action sheet and record the row in currentIndex for
 * getSelectedIndex. Reply, comment, praise, follow and cancel-follow requests are started with
 * start() and report back through Handler messages; the shared myhandler picks its branch from
 * ActionID, so that field must be set before such a request starts.
 */
package com.example.MobilePhotokx.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.example.MobilePhotokx.MainActivity;
import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.ViewHottestFlowsActivity;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.database.FlowPhotobase;
import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.soaptool.AddFlowCommend;
import com.example.MobilePhotokx.soaptool.CancelFollowUser;
import com.example.MobilePhotokx.soaptool.FollowUser;
import com.example.MobilePhotokx.soaptool.PraisePhoto;
import com.example.MobilePhotokx.soaptool.ReplyMessage;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.tools.FormatterTime;
import com.example.MobilePhotokx.tools.Logger;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class MainItemAdapter extends BaseAdapter {
    /**
     * Row total last computed by getCount; setMaxCount adds 10 to it, but the next getCount call
     * overwrites it with the sum of the list sizes plus the menu row.
     */
    private int count = 10;
    /**
     * Set by setData to the same sum getCount uses, e.g. 3 own photos and 5 flow entries give 9,
     * the extra one being the menu row.
     */
    private int maxCount = 0;
    /**
     * Own photo rows, shown first at positions 0 to mlist.size() - 1 as type 1 and read by
     * position directly.
     */
    ArrayList<HashMap<String, Object>> mlist = new ArrayList<HashMap<String, Object>>();
    /**
     * Flow rows shown after the menu row; position p maps to index p - mlist.size() - 1. Replaced
     * wholesale from flowPhotobase after a follow or cancel-follow reply.
     */
    private ArrayList<HashMap<String, Object>> flist = new ArrayList<HashMap<String, Object>>();

    private LayoutInflater inflater;
    Context mContext;
    /**
     * Row last long-pressed through showActionSheet and read by the host through getSelectedIndex;
     * it starts at 0 and deleteItem sets it to -1.
     */
    private int currentIndex;
    /**
     * Host-owned action sheet that the adapter only shows and animates; the host reads
     * getSelectedIndex to know which row it acts on.
     */
    private LinearLayout actionSheetView;
    private String machineId;
    private String myNumber;
    /**
     * Host-owned reply box, toolbar and send button; showKeyBoard shows them, sets the hint and
     * rewires the send button for the chosen row.
     */
    private EditText reply_box;
    private LinearLayout toolbar;
    private Button btn_reply;
    /**
     * Target number of a follow or cancel-follow; myhandler reads it when the reply arrives, so a
     * later request replaces the target of an earlier pending one.
     */
    private String selectNumber;
    private Typeface iconfontFace;
    private FlowPhotobase flowPhotobase;
    /**
     * Chooses the branch in myhandler: 0 plain send result, 1 praise, 2 follow, 3 cancel follow.
     * It keeps its last value until the next request sets it.
     */
    int ActionID = 0;
    /**
     * pic_url of the row the reply box was last opened for; showKeyBoard clears the box only when
     * the new row's url differs, so a draft survives reopening the same photo.
     */
    private String lastReplyUrl;
    private MainActivity.Callback callback;

    public MainItemAdapter(LinearLayout view, Context context, String androidId, String myNumber,
                           LinearLayout tool_view, EditText reply_box, Button btn_reply, MainActivity.Callback callback) {
        this.actionSheetView = view;
        this.mContext = context;
        inflater = LayoutInflater.from(context);
        this.machineId = androidId;
        this.myNumber = myNumber;
        this.toolbar = tool_view;
        this.reply_box = reply_box;
        this.btn_reply = btn_reply;
        // Local store of flow rows; praise counts and follow states are written here, and flist is
        // reloaded from it after follow changes.
        flowPhotobase = new FlowPhotobase(mContext);
        // The icon font is loaded from assets once per adapter and applied to the comment and
        // praise buttons, so their icon strings from R.string draw in that font.
        iconfontFace = Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf");
        this.callback = callback;
    }

    /**
     * Replaces both lists by reference, so later removals through deleteItem also change the
     * caller's lists. It does not call notifyDataSetChanged; the caller must trigger the redraw.
     */
    public void setData(ArrayList<HashMap<String, Object>> mlist, ArrayList<HashMap<String, Object>> flist) {
        this.mlist = mlist;
        this.flist = flist;
        maxCount = mlist.size() + 1 + flist.size();
    }

    @Override
    public int getCount() {
        // Both lists empty gives no rows at all, not even the menu row; otherwise the menu row is
        // always counted, e.g. 2 own photos and no flows give 3 rows with the menu last.
        if (mlist.size() == 0 && flist.size() == 0) {
            return 0;
        }
        count = mlist.size() + 1 + flist.size();
        return count;
    }

    /**
     * Size of flist, which includes any placeholder or end-marker entry it holds.
     */
    public int getFlowItemNumber() {
        return flist.size();
    }

    /**
     * Adds 10 to count and asks the list to redraw; on that redraw getCount recomputes count from
     * the two list sizes.
     */
    public void setMaxCount() {
        count = count + 10;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        // Type 1 rows index mlist directly; every other type is read from flist with the menu
        // offset, e.g. with 3 own photos position 5 gives flist index 1.
        int itemType = this.getItemViewType(position);
        HashMap<String, Object> item;
        if (itemType == 1) {
            item = mlist.get(position);
        } else {
            item = flist.get(position - mlist.size() - 1);
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * index is a list position: below mlist.size() it removes an own photo, above it removes
     * flist[index - 1 - mlist.size()], e.g. with 4 own photos index 6 removes flist index 1. The
     * selection is reset afterwards, so getSelectedIndex returns -1 until the next long press.
     */
    public void deleteItem(int index) {
        if (index < mlist.size()) {
            mlist.remove(index);
        } else {
            flist.remove(index - 1 - mlist.size());
        }
        MainItemAdapter.this.notifyDataSetChanged();
        currentIndex = -1;
    }

    @SuppressWarnings("deprecation")
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The type picks the layout and holder; with getViewTypeCount at 5 the list hands back a
        // convertView only for a row of the same type, so the getTag casts below match.
        int type = getItemViewType(position);
        MyPhotoViewHolder myPhotoViewHolder = null;
        MenuViewHolder menuViewHolder = null;
        FlowViewHolder flowViewHolder = null;
        EmptyViewHolder emptyViewHolder;
        // A fresh view is inflated and its child views are looked up once into a holder stored as
        // the tag; recycled views reuse that holder.
        if (convertView == null) {
            switch (type) {
                case 0:
                    emptyViewHolder = new EmptyViewHolder();
                    convertView = inflater.inflate(R.layout.main_empty_layout,
                            null);
                    convertView.setTag(emptyViewHolder);
                    break;
                case 1:
                    myPhotoViewHolder = new MyPhotoViewHolder();
                    convertView = inflater.inflate(R.layout.main_item_layout,
                            null);
                    myPhotoViewHolder.tv_time = (TextView) convertView.findViewById(R.id.send_time);
                    myPhotoViewHolder.imageView = (ImageView) convertView.findViewById(R.id.gridImageView);
                    myPhotoViewHolder.progressBar = (ProgressBar) convertView
                            .findViewById(R.id.progressBar);
                    myPhotoViewHolder.tv_commend = (TextView) convertView
                            .findViewById(R.id.message_display);
                    myPhotoViewHolder.tv_sender = (TextView) convertView.findViewById(R.id.from_sb);
                    myPhotoViewHolder.btn_commend = (Button) convertView.findViewById(R.id.btn_commend);
                    convertView.setTag(myPhotoViewHolder);
                    break;
                case 2:
                    menuViewHolder = new MenuViewHolder();
                    convertView = inflater.inflate(R.layout.main_menu_layout, null);
                    menuViewHolder.btn_top = (Button) convertView.findViewById(R.id.btn_hot);
                    convertView.setTag(menuViewHolder);
                    break;
                case 3:
                    flowViewHolder = new FlowViewHolder();
                    convertView = inflater.inflate(R.layout.main_flow_layout,
                            null);
                    flowViewHolder.tv_time = (TextView) convertView.findViewById(R.id.send_time);
                    flowViewHolder.imageView = (ImageView) convertView.findViewById(R.id.gridImageView);
                    flowViewHolder.progressBar = (ProgressBar) convertView
                            .findViewById(R.id.progressBar);
                    flowViewHolder.tv_commend = (TextView) convertView
                            .findViewById(R.id.message_display);
                    flowViewHolder.tv_sender = (TextView) convertView.findViewById(R.id.from_sb);
                    flowViewHolder.btn_follow = (Button) convertView.findViewById(R.id.btn_follow);
                    flowViewHolder.btn_commend = (Button) convertView.findViewById(R.id.btn_commend);
                    flowViewHolder.btn_praise = (Button) convertView.findViewById(R.id.btn_praise);
                    convertView.setTag(flowViewHolder);
                    break;
                // The footer has no holder and binds no data, so it sets no tag.
                case 4:
                    convertView = inflater.inflate(R.layout.main_end_layout,
                            null);
                    break;
                default:
                    break;
            }
        } else {
            // Type 4 has no case here because its view carries no holder.
            switch (type) {
                case 0:
                    emptyViewHolder = (EmptyViewHolder) convertView.getTag();
                    break;
                case 1:
                    myPhotoViewHolder = (MyPhotoViewHolder) convertView.getTag();
                    break;
                case 2:
                    menuViewHolder = (MenuViewHolder) convertView.getTag();
                    break;
                case 3:
                    flowViewHolder = (FlowViewHolder) convertView.getTag();
                    break;
            }
        }
        HashMap<String, Object> item;

        switch (type) {
            case 1:
                item = mlist.get(position);
                String pic_url = (String) item.get("pic_url");
                final String str_time = (String) item.get("postTime");
                String str_message = (String) item.get("Message");
                String userName = (String) item.get("fromUser");
                // A postTime containing a comma is shown as stored; any other value is passed to
                // FormatterTime.GetDistance for display.
                if (str_time.contains(",")) {// first type of time
                    myPhotoViewHolder.tv_time.setText(str_time);
                } else {// second type of time
                    myPhotoViewHolder.tv_time.setText(new FormatterTime().GetDistance(str_time));
                }
                myPhotoViewHolder.imageView.setTag(pic_url);
                Log.e("list", position + "  : " + str_time);

                final MyPhotoViewHolder finalMyPhotoViewHolder = myPhotoViewHolder;
                // Picasso loads the picture center-cropped to 400x300, shows the grid background
                // colour until then and the failure drawable on error; either outcome hides the
                // spinner. The holder is copied into a final local so the callback can reach it.
                Picasso.with(mContext).load(pic_url).resize(400, 300).centerCrop()
                        .placeholder(R.color.grid_back).error(R.drawable.fail_loading)
                        .into(myPhotoViewHolder.imageView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                finalMyPhotoViewHolder.progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                finalMyPhotoViewHolder.progressBar.setVisibility(View.GONE);
                            }
                        });

                // A missing or empty message hides the caption; the VISIBLE branch restores it on
                // a recycled row that had hidden it.
                if (str_message == null || "".equals(str_message)) {
                    myPhotoViewHolder.tv_commend.setVisibility(View.GONE);
                } else {
                    myPhotoViewHolder.tv_commend.setVisibility(View.VISIBLE);
                    myPhotoViewHolder.tv_commend.setText(str_message);
                }

                myPhotoViewHolder.tv_sender.setText(userName);

                myPhotoViewHolder.btn_commend.setText(mContext.getString(R.string.icon_command) + " 悄悄话");
                myPhotoViewHolder.btn_commend.setTypeface(iconfontFace);

                // Looks up the sender by fromNumber in ImportListbase; with no record the tap does
                // nothing.
                myPhotoViewHolder.tv_sender.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImportListbase importListbase = new ImportListbase(mContext);
                        String userNumber = (String) item.get("fromNumber");
                        HashMap<String, Object> tmp = importListbase.GetSenderList(userNumber);
                        if (tmp != null) {
                            try {
                                // A missing key makes its toString throw, and the catch then opens
                                // the page with all-null arguments.
                                String user_name = tmp.get("user_name").toString();
                                String user_number = tmp.get("user_number").toString();
                                String is_friend = tmp.get("is_friend").toString();
                                String user_remark = tmp.get("user_remark").toString();
                                String count = tmp.get("pic_count").toString();
                                String machine_id = "";
                                // machine_id is read only when pic_count is not "0"; with a zero
                                // count or an empty id the page is opened with nulls rather than
                                // this sender's data.
                                if (!count.equals("0")) {
                                    machine_id = tmp.get("machine_id").toString();
                                }

                                if (machine_id.length() == 0) {
                                    callback.openSbPhotoPage(null, null, null);
                                } else {
                                    callback.openSbPhotoPage(tmp, myNumber, machine_id);
                                }
                            } catch (Exception e) {
                                callback.openSbPhotoPage(null, null, null);
                            }
                        }
                    }
                });

                myPhotoViewHolder.btn_commend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the reply toolbar aimed at this row's sender.
                        showKeyBoard(position);
                    }
                });

                // A long press opens the action sheet and records this position; returning true
                // consumes the event so the tap listener does not also fire.
                myPhotoViewHolder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Logger.e("long", "click");
                        showActionSheet(position);
                        return true;
                    }
                });

                myPhotoViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.e("short", "click");
                        // A short tap passes the list position to the host's reloadList callback.
                        viewWebPicture(position);
                    }
                });
                break;
            case 2:
                // The menu row's only button opens ViewHottestFlowsActivity from the adapter's
                // context.
                menuViewHolder.btn_top.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, ViewHottestFlowsActivity.class);
                        mContext.startActivity(intent);
                    }
                });
                break;
            case 3:
                // Flow rows use other keys than own photos: take_time, message, sender and
                // sender_number instead of postTime, Message, fromUser and fromNumber.
                item = flist.get(position - mlist.size() - 1);
                final String pic_id = (String) item.get("pic_id");
                final String pic_url1 = (String) item.get("pic_url");
                final String str_time1 = (String) item.get("take_time");
                String str_message1 = (String) item.get("message");
                String sender = (String) item.get("sender");
                final String user_name;
                // An empty sender shows a fixed placeholder name; showKeyBoard applies the same
                // rule so the reply hint matches the row.
                if (sender.equals("")) {
                    user_name = "佚名";
                } else {
                    user_name = sender;
                }
                String sender_number = (String) item.get("sender_number");
                String praised = (String) item.get("praised");
                String collect_num = (String) item.get("collect_num");
                String followed = (String) item.get("followed");
                String imgExpand = (String) item.get("expanded");

                if (str_time1.contains(",")) {// first type of time
                    flowViewHolder.tv_time.setText(str_time1);
                } else {// second type of time
                    flowViewHolder.tv_time.setText(new FormatterTime().GetDistance(str_time1));
                }
                flowViewHolder.imageView.setTag(pic_url1);
                final FlowViewHolder finalFlowViewHolder = flowViewHolder;
                Picasso.with(mContext).load(pic_url1).resize(400, 300).centerCrop()
                        .placeholder(R.color.grid_back).error(R.drawable.fail_loading)
                        .into(flowViewHolder.imageView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                finalFlowViewHolder.progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                finalFlowViewHolder.progressBar.setVisibility(View.GONE);
                            }
                        });

                // Long press and tap behave as for own photos and pass the list position, not the
                // flist index.
                flowViewHolder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Logger.e("long", "click");
                        showActionSheet(position);
                        return true;
                    }
                });

                flowViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.e("short", "click");
                        viewWebPicture(position);
                    }
                });

                if (str_message1 == null || "".equals(str_message1)) {
                    flowViewHolder.tv_commend.setVisibility(View.GONE);
                } else {
                    flowViewHolder.tv_commend.setVisibility(View.VISIBLE);
                    flowViewHolder.tv_commend.setText(str_message1);
                }

                flowViewHolder.tv_sender.setText(FormatterTime.StringFormatter(user_name));

                // Tapping the sender hands the host the sender's number, the displayed name and
                // the stored followed flag.
                flowViewHolder.tv_sender.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.openSbFlows(sender_number, user_name, followed);
                    }
                });

                // praised "0" shows the neutral colour and any other value orange; the colours
                // come through the deprecated getColor(int), which the method's annotation covers.
                if (praised.equals("0")) {
                    flowViewHolder.btn_praise.setTextColor(mContext.getResources().getColor(R.color.no_state));
                } else {
                    flowViewHolder.btn_praise.setTextColor(mContext.getResources().getColor(R.color.orange));
                }

                // The button text is the icon string, a space and the stored count, e.g. the icon
                // followed by " 7".
                flowViewHolder.btn_praise.setText(mContext.getString(R.string.icon_praise) + " " + collect_num);
                flowViewHolder.btn_praise.setTypeface(iconfontFace);

                // The follow button is hidden on every flow row.
                flowViewHolder.btn_follow.setVisibility(View.GONE);
                finalFlowViewHolder.btn_commend.setText(mContext.getString(R.string.icon_command) + " 悄悄话");
                finalFlowViewHolder.btn_commend.setTypeface(iconfontFace);

                flowViewHolder.btn_praise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        YoYo.with(Techniques.RubberBand).duration(1000).playOn(finalFlowViewHolder.btn_praise);

                        // ActionID must be set before start(), because myhandler reads it when the
                        // response arrives. The row goes with the reply, so a long press or another
                        // praise in between neither retargets the reply nor moves currentIndex.
                        ActionID = 1;
                        final HashMap<String, Object> praisedItem = flist.get(position - mlist.size() - 1);
                        Logger.e("praise_id", pic_id);
                        // The wrapper handler attaches the captured row as msg.obj and calls
                        // myhandler.handleMessage directly on its own thread instead of posting a
                        // new message.
                        PraisePhoto praisePhoto = new PraisePhoto(pic_id, myNumber, new Handler() {
                            public void handleMessage(Message msg) {
                                msg.obj = praisedItem;
                                myhandler.handleMessage(msg);
                            }
                        });
                        praisePhoto.start();
                    }
                });

                flowViewHolder.btn_commend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showKeyBoard(position);
                    }
                }); // end of flow
                break;
            default:
                break;
        }// end of switch
        return convertView;
    }

    static class MyPhotoViewHolder {
        Button btn_commend;
        ImageView imageView;
        ProgressBar progressBar;
        TextView tv_commend;
        TextView tv_time;
        TextView tv_sender;
    }

    static class MenuViewHolder {
        Button btn_top;
    }

    static class FlowViewHolder {
        Button btn_follow;
        Button btn_commend;
        Button btn_praise;
        ImageView imageView;
        ProgressBar progressBar;
        TextView tv_commend;
        TextView tv_time;
        TextView tv_sender;
    }

    static class EmptyViewHolder {
        LinearLayout empty_view;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        if (position < mlist.size()) {
            type = 1;
        } else if (position == mlist.size()) {
            type = 2;
        } else if (position == mlist.size() + 1) {
            // Reached only when flist is non-empty, because getCount only reaches this position
            // when flist has items. An entry carrying the "isEmpty" key turns the first flow slot
            // into the placeholder row; the end marker alone (the last drift photo deleted) stays
            // the footer.
            if (flist.get(0).containsKey("isEmpty")) {
                type = 0;
            } else if (flist.get(0).containsKey("isEnd")) {
                type = 4;
            } else {
                type = 3;
            }
        } else if (position == mlist.size() + flist.size()) {
            // The last slot becomes the footer when it carries "isEnd"; with a single flist entry
            // the branch above has already handled that position.
            if (flist.get(flist.size()-1).containsKey("isEnd")) {
                type = 4;
            } else {
                type = 3;
            }
        } else {
            type = 3;
        }
        Logger.e("TYPE:", type + "");
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the five types 0 to 4 that getItemViewType returns, since the list keeps one
        // recycle pool per type.
        return 5;
    }

    @SuppressWarnings("static-access")
    private void showKeyBoard(int position) {
        // Resolves the row the same way getItem does and reads the picture url, target number and
        // name from the key set that row type uses.
        final int type = this.getItemViewType(position);
        String thu_path;
        String userNumber;
        String str;
        final String userName;

        HashMap<String, Object> item;
        if (type == 1) {
            item = mlist.get(position);
            thu_path = (String) item.get("pic_url");
            userNumber = (String) item.get("fromNumber");
            userName = (String) item.get("fromUser");
        } else {
            item = flist.get(position - mlist.size() - 1);
            thu_path = (String) item.get("pic_url");
            userNumber = (String) item.get("sender_number");
            str = (String) item.get("sender");

            if (str.equals("")) {
                userName = "佚名";
            } else {
                userName = str;
            }
        }

        // The toolbar is shown and the box focused before the soft keyboard is requested, so the
        // keyboard attaches to reply_box.
        toolbar.setVisibility(View.VISIBLE);
        reply_box.requestFocus();

        if (!thu_path.equals(lastReplyUrl)) {
            reply_box.setText("");
            lastReplyUrl = thu_path;
        }

        if (type == 1) {
            reply_box.setHint("给" + userName + "的悄悄话:");
        } else {
            reply_box.setHint("给" + FormatterTime.StringFormatter(userName) + "的悄悄话:");
        }

        InputMethodManager inputManager = (InputMethodManager) reply_box.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(reply_box, 0);

        // The send button gets a new listener on each call, replacing the previous one, so a reply
        // goes to the row showKeyBoard was last called for.
        btn_reply.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("static-access")
            @Override
            public void onClick(View view) {
                String message = reply_box.getText().toString();

                // Empty text sends nothing and shows a toast; the toolbar stays open.
                if (message.length() > 0) {
                    if (type == 1) {
                        // The box is cleared only on success, so a failed message stays as a draft
                        // for the same photo.
                        Handler myhandler = new Handler() {
                            public void handleMessage(Message msg) {
                                Bundle b = msg.getData();
                                GetResponse response = (GetResponse) b
                                        .get(AppConstants.SOAP_RESPONSE);
                                if (!response.success) {
                                    UIToast.showToast(mContext, "发送失败", Gravity.CENTER, Toast.LENGTH_LONG);
                                } else {
                                    UIToast.showToast(mContext, "发送成功", Gravity.CENTER, Toast.LENGTH_LONG);
                                    reply_box.setText("");
                                }
                            }
                        };
                        // Own photos are answered with a private message to the sender's number,
                        // sent along with machineId and myNumber.
                        ReplyMessage replyMessage = new ReplyMessage(machineId, myNumber,
                                userNumber, message, myhandler);
                        replyMessage.start();

                        // The toolbar closes and the keyboard is toggled right after the request
                        // starts, without waiting for its reply.
                        toolbar.setVisibility(View.GONE);
                        reply_box.clearFocus();
                        InputMethodManager imm = (InputMethodManager) mContext
                                .getSystemService(mContext.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    } else {
                        Handler myhandler = new Handler() {
                            public void handleMessage(Message msg) {
                                Bundle b = msg.getData();
                                GetResponse response = (GetResponse) b
                                        .get(AppConstants.SOAP_RESPONSE);
                                if (response.success) {
                                    reply_box.setText("");
                                    InfoToast.makeText(mContext, "发送成功", Gravity.CENTER, Toast.LENGTH_LONG).show();
                                } else {
                                    InfoToast.makeText(mContext, "发送失败", Gravity.CENTER, Toast.LENGTH_LONG).show();
                                }
                            }
                        };
                        // Flow rows post a comment on the picture's pic_id instead of messaging
                        // the sender.
                        String picID = (String) item.get("pic_id");
                        AddFlowCommend flowCommend = new AddFlowCommend(myNumber, picID, message,
                                myhandler);
                        flowCommend.start();
                        toolbar.setVisibility(View.GONE);
                        reply_box.clearFocus();
                        InputMethodManager imm = (InputMethodManager) mContext
                                .getSystemService(mContext.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } else {
                    UIToast.showToast(mContext, "输入不能为空", Gravity.CENTER, Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Marks the request as a follow with ActionID 2 and records the target before starting it,
     * since myhandler reads both when the reply comes.
     */
    private void FollowUser(final String toNumber) {
        ActionID = 2;
        selectNumber = toNumber;
        Handler followHandler = new Handler() {
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                String done = bundle.getString("follow_success");
                if (!done.equals("-1") && !done.equals("0")) {
                    flowPhotobase.UpdateFollowState(toNumber, true);
                    flist = flowPhotobase.GetAllImageItem();
                    notifyDataSetChanged();
                }
            }
        };

        // The request reports to the shared myhandler; on success its case 2 marks selectNumber as
        // followed in flowPhotobase and reloads flist.
        FollowUser followUser = new FollowUser(myNumber, selectNumber, myhandler);
        followUser.start();
    }

    /**
     * Same sequence as FollowUser, but with ActionID 3.
     */
    private void CancelFollowUser(final String toNumber) {
        ActionID = 3;
        selectNumber = toNumber;
        Handler cancelHandler = new Handler() {
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                String done = bundle.getString("follow_cancel_success");
                if (!done.equals("0") && !done.equals("-1")) {
                    flowPhotobase.UpdateFollowState(toNumber, false);
                    flist = flowPhotobase.GetAllImageItem();
                    notifyDataSetChanged();
                }
            }
        };

        // On success myhandler's case 3 clears the followed state and reloads flist.
        CancelFollowUser cancelFollowUser = new CancelFollowUser(myNumber, selectNumber, myhandler);
        cancelFollowUser.start();
    }

    /**
     * The sheet animates in only when it is not already visible, but the index is recorded on
     * every long press, so pressing another row while it is open retargets it.
     */
    private void showActionSheet(int currentIndex) {
        if (!actionSheetView.isShown()) {
            actionSheetView.setVisibility(View.VISIBLE);

            YoYo.with(Techniques.SlideInUp)
                    .duration(500)
                    .playOn(actionSheetView);
        }
        this.currentIndex = currentIndex;
    }

    /**
     * Position the action sheet acts on: 0 before any long press, -1 after deleteItem.
     */
    public int getSelectedIndex() {
        return currentIndex;
    }

    private void viewWebPicture(int currentIndex) {
        // Passes the list position, not an mlist or flist index.
        callback.reloadList(currentIndex);
    }

    /**
     * One handler is shared by praise, follow and cancel-follow requests. Each response is
     * interpreted by the ActionID and selectNumber values held when it arrives, not by the values
     * set when the request was sent; a praise reply brings its own row in msg.obj. Created without
     * a Looper argument, it runs on the thread that built the adapter.
     */
    private Handler myhandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
            // An ActionID outside 0 to 3 matches no case and the message is ignored.
            switch (ActionID) {
                // ActionID 0, its starting value, toasts only on failure; a success is silent.
                case 0:
                    if (!response.success) {
                        InfoToast.makeText(mContext, "发送失败", Gravity.CENTER, Toast.LENGTH_LONG).show();
                    }
                    break;
                // The praised row is changed in place, wherever removals have moved it in flist.
                // Example: "7" becomes "8". The count is saved to flowPhotobase so a reload
                // keeps it. A non-numeric collect_num throws NumberFormatException.
                case 1:
                    if (response.success) {
                        HashMap<String, Object> tmp = (HashMap<String, Object>) msg.obj;
                        int p_num = Integer.valueOf((String) tmp.get("collect_num"));
                        p_num++;
                        tmp.put("collect_num", "" + p_num);
                        tmp.put("praised", "1");

                        String pic_id = tmp.get("pic_id").toString();
                        flowPhotobase.UpdatePraiseNumber(pic_id, p_num);
                        MainItemAdapter.this.notifyDataSetChanged();
                    }
                    break;
                // Follow success marks selectNumber as followed, then replaces flist with every
                // row from flowPhotobase so the new state shows.
                case 2:
                    if (response.success) {
                        flowPhotobase.UpdateFollowState(selectNumber, true);
                        flist = flowPhotobase.GetAllImageItem();
                        MainItemAdapter.this.notifyDataSetChanged();
                    }
                    break;
                // Cancel success clears the followed state for selectNumber and reloads flist the
                // same way.
                case 3:
                    if (response.success) {
                        flowPhotobase.UpdateFollowState(selectNumber, false);
                        flist = flowPhotobase.GetAllImageItem();
                        MainItemAdapter.this.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };
}
