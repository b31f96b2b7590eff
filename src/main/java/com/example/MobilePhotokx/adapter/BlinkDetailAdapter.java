/*
 * Shows received photos in a grid from a list of string maps set through GetListItemAll; each cell
 * has a take time, an image and a sender line. Touching an image places a shared sub toolbar at
 * the touch point and records that row in currentIndex. The toolbar's save button then downloads
 * that row's photo through DownloadFlowPhoto, and a Handler reports the result with a toast. The
 * toolbar hides once grid scrolling stops, and tapping the sender line opens ViewSbBlinkActivity
 * for that sender.
 */
package com.example.MobilePhotokx.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.ViewSbBlinkActivity;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.soaptool.DownloadFlowPhoto;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class BlinkDetailAdapter extends BaseAdapter implements
		AbsListView.OnScrollListener {
	private LayoutInflater mInflater;
	private ArrayList<HashMap<String, String>> img_url;
	private Context mContext;
	private int count = 0;
	private Activity mActivity;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	/**
	 * Row of the most recent touch release; -1 means none, so the first touch always takes the
	 * show branch.
	 */
	private int lastClickIndex = -1;
	private Button btn_save, btn_cancel;
	private LinearLayout subToolbar;
	/**
	 * Row the save button acts on; it is set only when a touch shows the toolbar.
	 */
	private int currentIndex;
	private float clickY = 0;
	private String myNumber, androidId;

	public BlinkDetailAdapter(Activity activity, GridView gridview,
			String myNumber, String androidId, LinearLayout subBar_view) {
		mContext = activity.getApplicationContext();
		mActivity = activity;
		this.myNumber = myNumber;
		this.androidId = androidId;
		mInflater = LayoutInflater.from(mContext);
		img_url = new ArrayList<HashMap<String, String>>();

		subToolbar = subBar_view;

		btn_save = (Button) subBar_view.findViewById(R.id.btn_save);
		btn_cancel = (Button) subBar_view.findViewById(R.id.btn_cancel);
		gridview.setOnScrollListener(this);
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.loading)
				.showImageForEmptyUri(R.drawable.loading)
				.showImageOnFail(R.drawable.fail_loading).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();

		btn_save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				subToolbar.setVisibility(View.GONE);
				DownloadImage(currentIndex);
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				subToolbar.setVisibility(View.GONE);

			}
		});

	}

	public void GetListItemAll(ArrayList<HashMap<String, String>> img_url) {
		this.img_url = img_url;

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Hide the toolbar once a scroll ends, because its margin was computed for where the
		// touched cell used to be.
		if (scrollState == SCROLL_STATE_IDLE && subToolbar.isShown()) {
			subToolbar.setVisibility(View.GONE);

		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	public int getCount() {
		count = img_url.size();
		return count;
	}

	public Object getItem(int position) {
		return img_url.get(position);
	}

	public long getItemId(int position) {
		return position;

	}

	public String getPicId(int position) {

		// Returns null at or past count, and only getCount refreshes count, so the bound is the
		// size last reported to the view.
		return position < count ? img_url.get(position).get("pic_id")
				.toString() : null;
	}

	public String getMessage(int position) {
		return position < count ? img_url.get(position).get("message")
				.toString() : null;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.blink_detail, null);
			holder = new ViewHolder();
			holder.time_textview = (TextView) convertView
					.findViewById(R.id.send_time);
			holder.image = (ImageView) convertView
					.findViewById(R.id.gridImageView);
			holder.from_sb = (TextView) convertView.findViewById(R.id.from_sb);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each map must hold pic_url, take_time, sender_number and sender_name, because a missing
		// value makes toString throw.
		HashMap<String, String> map = img_url.get(position);
		final String picUrl = map.get("pic_url").toString();
		final String str_time = map.get("take_time").toString();
		final String sender = map.get("sender_number").toString();
		final String sender_name = map.get("sender_name").toString();
		holder.time_textview.setText(str_time);
		String blink_sender = "来自于:"+sender_name+ " ["+ sender+"]";
		SpannableStringBuilder style=new SpannableStringBuilder(blink_sender);  
		// Colors the text from the last '[' to the end, which is the bracketed sender number. For
		// sender_name A and sender 123, the span covers "[123]".
		style.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.list_left)),

						blink_sender.lastIndexOf("["),

						blink_sender.length(),

						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
		
		holder.from_sb.setText(style);
		holder.image.setTag(picUrl);
		imageLoader.displayImage(picUrl, holder.image, options);

		final ViewHolder holder1 = holder;

		holder.image.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int location[] = new int[2];

					// 获取控件在屏幕中的位置，返回的数组分别为控件左顶点的 x、y 的值
					holder1.image.getLocationOnScreen(location);

					int locationX = location[0];
					int locationY = location[1];

					float clickY_frame = event.getY();
					int w = holder1.image.getWidth();

					// Touches lower than the view's width minus 100 are lifted by 100 pixels. With
					// a width of 300, a touch at y=250 exceeds 200 and becomes 150.
					if (clickY_frame > w - 100) {
						clickY_frame = clickY_frame - 100;
					}

					// Adds the view's top on screen to the adjusted touch offset; for example, a
					// top of 400 plus 150 gives 550.
					clickY = locationY + clickY_frame;

					Log.e("click location", locationX + " : " + locationY
							+ "  click:" + clickY);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Log.e("blink", "show sub bar");

					// A different row always shows the toolbar at the new point; the same row
					// toggles it, so a second release on one image hides it.
					if (position != lastClickIndex) {
						Log.e("blink", "show sub bar1");
						subToolbar.setVisibility(View.VISIBLE);

						// The cast requires the toolbar to sit in a RelativeLayout; only the top
						// margin is set, which places it at clickY.
						RelativeLayout.LayoutParams margin = (RelativeLayout.LayoutParams) subToolbar
								.getLayoutParams();
						margin.setMargins(0, (int) clickY, 0, 0);
						subToolbar.setLayoutParams(margin);
						currentIndex = position;

					}

					else {
						if (subToolbar.isShown()) {
							Log.e("blink", "hide sub bar1");
							subToolbar.setVisibility(View.GONE);

						} else {

							Log.e("blink", "show sub bar2");
							subToolbar.setVisibility(View.VISIBLE);
							RelativeLayout.LayoutParams margin = (RelativeLayout.LayoutParams) subToolbar
									.getLayoutParams();
							margin.setMargins(0, (int) clickY, 0, 0);
							subToolbar.setLayoutParams(margin);

							currentIndex = position;
						}
					}

					// Updated after the branch so that the comparison above sees the previous row.
					lastClickIndex = position;
				}

				return true;
			}
		});
		
		holder.from_sb.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The intent is built with the application context but started from the activity,
				// and it carries the sender's number and name.
				Intent intent = new Intent(mContext, ViewSbBlinkActivity.class);
				intent.putExtra("number", sender);
				intent.putExtra("name", sender_name);
				mActivity.startActivity(intent);
			}
		});

		return convertView;
	}

	private void DownloadImage(int position) {


		// Reads the row chosen by the last touch; if GetListItemAll shrank the list since then,
		// get throws IndexOutOfBoundsException.
		HashMap<String, String> map = img_url.get(position);
		final String picUrl = map.get("pic_url").toString();
		final String sender = map.get("sender_number").toString();

		// Created on the thread that runs the save click, so results posted to it are handled on
		// that thread.
		Handler handler_download = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The result code comes from the bundle key success. Codes 1 and 0 both show the
				// saved text, with short and long durations; -1 shows a server error text, and any
				// other value shows nothing.
				int res = msg.getData().getInt("success");

				switch (res) {
				case 1:

					InfoToast.makeText(mContext, "已保存到本地",
							Gravity.CENTER, Toast.LENGTH_SHORT).show();

					break;
				case 0:

					InfoToast.makeText(mContext, "已保存到本地",
							Gravity.CENTER, Toast.LENGTH_LONG).show();
					break;

				case -1:

					InfoToast.makeText(mContext, "服务器工作异常",
							Gravity.CENTER, Toast.LENGTH_LONG).show();
					break;

				}

			}
		};
		DownloadFlowPhoto downloadFlowPhoto = new DownloadFlowPhoto(sender,
				picUrl, mContext.getContentResolver(), handler_download);

		downloadFlowPhoto.start();

	}

	static class ViewHolder {
		TextView time_textview, from_sb;
		ImageView image;
	}

}
