/*
 * Shows one sender's shared photos, with their time and message, in a list backed by string maps
 * loaded from NetworkPhotoBase for that sender's number. getView binds each map to a recycled row
 * and loads the picture through Picasso. It also wires three actions: a tap opens the picture full
 * screen, a long press shows the action sheet and records the row in currentIndex, and the comment
 * button hands the picture URL to the activity's callback. deleteItem and PictureDeleteListener
 * remove rows from the same list and then refresh the view, and the package-private getters give
 * the helper classes the sender, device and reply state.
 */
package com.example.MobilePhotokx.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.MobilePhotokx.ImportDetailActivity;
import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.ViewShareImageListener;
import com.example.MobilePhotokx.ViewWebPictureActivity;
import com.example.MobilePhotokx.database.NetworkPhotoBase;
import com.example.MobilePhotokx.tools.Logger;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 来源专辑的历史消息json
 * 
 */
public class ImportDetailAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Typeface iconfontFace;
	Context mContext;
	String userNumber;
	private ArrayList<HashMap<String, String>> img_url;
	/**
	 * Cached row count: getCount refreshes it from the list size, and getMessage bounds its index
	 * by the last value.
	 */
	private int count;
	private NetworkPhotoBase networkPhotobase;
	/**
	 * Index of the row last long-pressed; deleteItem resets it to -1.
	 */
	private int currentIndex;
	/**
	 * Shared scratch field, overwritten with the current row's map on each getView call.
	 */
	private HashMap<String, String> tmp;
	private ViewShareImageListener viewShareImageListener;
	private boolean isFirstEnter = true;
	private int mVisibleItemCount;
	private String machineId;
	private String myNumber;
	private int mFirstVisibleItem;
	private int lastClickIndex = 0;
	private String lastReplyUrl = "";
	private float clickY = 0;
	private LinearLayout actionSheetView;
	private ImportDetailActivity.CommendCallback commendCallback;
	// 回复输入框
	private EditText replyInput;

	public ImportDetailAdapter(LinearLayout view, Context context, String number, String android_id, String myNumber,
			ImportDetailActivity.CommendCallback cc) {
		count = 0;
		mContext = context;
		actionSheetView = view;
		machineId = android_id;
		this.myNumber = myNumber;
		commendCallback = cc;
		mInflater = LayoutInflater.from(mContext);
		img_url = new ArrayList<HashMap<String, String>>();
		userNumber = number;
		networkPhotobase = new NetworkPhotoBase(mContext);
		// Must run after networkPhotobase is created, since it queries the database through it.
		GetListItem(number);

		iconfontFace = Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf");
	}

	/**
	 * When the database count for the number is zero or less, the list stays the empty one made in
	 * the constructor.
	 */
	private void GetListItem(String number) {
		count = networkPhotobase.getCount(number);
		if (count > 0) {
			img_url = networkPhotobase.GetImageList(number);
			Log.e("count", count + "");
		}
	}

	public int getCount() {
		// Read from the list on each call, so rows removed by deleteItem or PictureDeleteListener
		// are reflected.
		count = img_url.size();
		return count;
	}

	public Object getItem(int i) {
		return img_url.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	public String getMessage(int i) {

		// With a cached count of 3, getMessage(2) reads the third map's Message and getMessage(3)
		// returns null.
		return i < count ? img_url.get(i).get("Message").toString() : null;
	}

	public View getView(final int i, View convertView, ViewGroup viewGroup) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.main_item_sb_layout, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.gridImageView);
			holder.tv_time = (TextView) convertView.findViewById(R.id.send_time);
			holder.mess_display = (TextView) convertView.findViewById(R.id.message_display);
			holder.btn_commend = (Button) convertView.findViewById(R.id.btn_commend);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (i < img_url.size()) {
			tmp = img_url.get(i);
			final String thu_path = tmp.get("pic_url").toString();
			final String str_time = tmp.get("postTime").toString();

			String str_message = tmp.get("Message").toString();
			holder.tv_time.setText(str_time);
			// The listeners below capture thu_path and i as finals, so each bind registers them
			// again for the row now shown.
			holder.image.setTag(thu_path);
			if (str_message.length() > 0) {
				holder.mess_display.setVisibility(View.VISIBLE);
				holder.btn_commend.setVisibility(View.VISIBLE);
				holder.mess_display.setText(str_message);
			} else {
				holder.mess_display.setVisibility(View.GONE);
				holder.btn_commend.setVisibility(View.VISIBLE);
			}
			holder.btn_commend.setText(mContext.getString(R.string.icon_command)+" 悄悄话"); 
			holder.btn_commend.setTypeface(iconfontFace);
			Log.e("downurl", thu_path);

			// Picasso scales to 400 by 300 pixels with a center crop, shows the grid background
			// color while loading or on failure, and hides the progress bar after either outcome.
			Picasso.with(mContext).load(thu_path).resize(400, 300).centerCrop().placeholder(R.color.grid_back)
					.error(R.color.grid_back).into(holder.image, new Callback() {

						@Override
						public void onSuccess() {
							holder.progressBar.setVisibility(View.GONE);
						}

						@Override
						public void onError() {
							holder.progressBar.setVisibility(View.GONE);
						}
					});
			holder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setClass(mContext, ViewWebPictureActivity.class);
					intent.putExtra("url", thu_path);
					intent.putExtra("sender", "");
					intent.putExtra("sender_number", userNumber);
					intent.putExtra("id", "");
					intent.putExtra("from_flow", false);
					intent.putExtra("from_top", false);
					mContext.startActivity(intent);

				}
			});
			// Returning true consumes the long press, so the tap listener set above does not also
			// fire for it.
			holder.image.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Logger.e("long", "click");
					showActionSheet(i);
					return true;
				}
			});
			holder.btn_commend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					commendCallback.commendPhoto(thu_path);
				}
			});

		}

		return convertView;
	}

	public int getSelectedIndex() {
		return currentIndex;
	}

	// 删除图片
	public void deleteItem(int i) {
		// An out-of-range index removes nothing but still refreshes the list and clears the
		// selection.
		if (i < img_url.size()) {

			img_url.remove(i);

		}
		notifyDataSetChanged();
		currentIndex = -1;
	}

	/**
	 * 显示ActionSheet，需要在这里根据列表当前的index来判断设置长按回复逻辑的内容
	 * 
	 * @param index
	 */
	private void showActionSheet(int index) {
		// The slide-in animation runs only when the sheet is hidden, so a long press while it is
		// shown just changes the selected row.
		if (!actionSheetView.isShown()) {
			actionSheetView.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_in_from_bottom));
			actionSheetView.setVisibility(View.VISIBLE);
		}

		currentIndex = index;
	}

	EditText getReplyInput() {
		return replyInput;
	}

	String getMachineId() {
		return machineId;
	}

	String getMyNumber() {
		return myNumber;
	}

	LinearLayout getActionSheetView() {
		return actionSheetView;
	}

	ArrayList<HashMap<String, String>> getImageUrls() {
		return img_url;
	}

	static class ViewHolder {
		ImageView image;
		TextView tv_time;
		TextView mess_display;
		Button btn_commend;
		ProgressBar progressBar;
	}

}
