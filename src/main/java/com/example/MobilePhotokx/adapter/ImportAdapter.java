/*
 * Lists the senders that photos were imported from, one row each, for an Android list view. The
 * constructor loads the whole sender list once from ImportListbase and fixes the row count.
 * getView then binds each row's map to a recycled row layout through a ViewHolder, choosing a
 * display name, a new-item badge, a photo count and the bracketed number.
 */
package com.example.MobilePhotokx.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.database.ImportListbase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 来源专辑列表json
 * 
 */
public class ImportAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context mContext;
	private Activity imactivity;

	private static final String TAG = "ManateeAdapter";
	/**
	 * Static, so it counts row layouts inflated by every instance of this adapter in the process,
	 * not per list.
	 */
	private static int convertViewCounter = 0;
	private boolean Is_loved = false;
	private String user_name;
	private String user_number;
	/**
	 * Each map is one sender, read in getView by the keys user_name, user_remark, has_new,
	 * user_number and pic_count.
	 */
	private ArrayList<HashMap<String, Object>> user_list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Stays 0 when GetSenderList returns null, so the list then shows no rows and user_list is
	 * never indexed.
	 */
	private int count = 0;
	private ImportListbase importListbase;

	static class ViewHolder {

		TextView source_name;
		TextView share_count;
		TextView share_number;
		ImageView has_new;

	}

	@SuppressWarnings("unchecked")
	public ImportAdapter(Activity activity, Context context) {
		imactivity = activity;
		mContext = context;
		mInflater = LayoutInflater.from(imactivity);
		user_list.clear();
		importListbase = new ImportListbase(activity);
		user_list = importListbase.GetSenderList();
		if (user_list != null) {
			count = user_list.size();
			Log.e("share_count", count + "");
		}

	}

	public int getCount() {
		return count;
	}

	public Object getItem(int position) {

		return position < count ? user_list.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int i, View convertView, ViewGroup viewGroup) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.file_listview, null);
			convertViewCounter++;
			holder = new ViewHolder();
			holder.source_name = (TextView) convertView.findViewById(R.id.source_name);
			holder.share_count = (TextView) convertView.findViewById(R.id.pic_count);
			holder.share_number = (TextView) convertView.findViewById(R.id.user_number);
			holder.has_new = (ImageView) convertView.findViewById(R.id.has_new);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A position at or past count leaves the recycled row's old content as it was.
		if (i < count) {
			HashMap<String, Object> hmap = user_list.get(i);
			String user_name = hmap.get("user_name").toString();
			String user_remark = hmap.get("user_remark").toString();
			String has_new = hmap.get("has_new").toString();
			String user_number = hmap.get("user_number").toString();
			Log.e("user_number" + i, user_number);
			// Both branches set visibility because a recycled row may still show the badge from
			// the sender it last displayed.
			if(has_new.equals("1")){
				holder.has_new.setVisibility(View.VISIBLE);
			}
			else{
				holder.has_new.setVisibility(View.GONE);
			}
			holder.source_name.setVisibility(View.VISIBLE);
			// Name choice: a non-empty remark wins, otherwise an empty name gives the placeholder
			// literal, otherwise the name shows; for example remark "" and name "abc" shows "abc".
			if (user_remark.length() > 0) {

				holder.source_name.setText(user_remark);

			} else if (user_name.length() == 0) {
				holder.source_name.setText("佚名");

			} else {
				holder.source_name.setText(user_name);

			}
			holder.share_count.setText(hmap.get("pic_count").toString() + "张照片");
			holder.share_number.setText("[" + user_number + "]");

		}

		return convertView;
	}

}
