/*
 * Lists the reply messages stored for one picture, read from FlowHottestMessagebase by pic_id in
 * the constructor. Unless is_expanded is true, getCount caps the visible rows at 5, while
 * getListLength gives the full list size. addData appends a reply to the list and inserts it into
 * the database, leaving count as the constructor computed it.
 */
package com.example.MobilePhotokx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.database.FlowHottestMessagebase;

import java.util.ArrayList;
import java.util.HashMap;

public class CommendHottestListAdapter extends BaseAdapter {

	private ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	private LayoutInflater inflater; // 视图容器
	private int count = 0;
	private Context mContext;
	private FlowHottestMessagebase flowHottestMessagebase;
	private boolean is_expanded;
	private String pic_id;

	public CommendHottestListAdapter(Context context, String pic_id,
			boolean is_expanded) {

		mContext = context;
		inflater = LayoutInflater.from(mContext);
		this.is_expanded = is_expanded;
		flowHottestMessagebase = new FlowHottestMessagebase(mContext);
		listItem.clear();
		this.pic_id = pic_id;
		listItem = flowHottestMessagebase.GetMessageList(pic_id);
		count = listItem.size();

		// With 8 stored messages and is_expanded false, count becomes 5; with 3 messages it stays
		// 3.
		if (!is_expanded && count > 5) {
			count = 5;
		}

	}

	public void addData(String sender, String message) {

		HashMap<String, Object> tmp = new HashMap<String, Object>();
		tmp.put("message", message);

		// create_time is stored as a string of epoch milliseconds.
		long curTime = System.currentTimeMillis();

		tmp.put("create_time", curTime + "");

		tmp.put("sender", sender);

		// The map goes into the in-memory list and is written to the database under pic_id;
		// getCount still returns the constructor's value.
		listItem.add(tmp);
		flowHottestMessagebase.InsertItem(tmp, pic_id);
	}

	public int getCount() {

		return count;
	}

	public int getListLength() {

		return listItem.size();
	}

	public Object getItem(int position) {

		// Returns null past the end of the full list, not past count.
		return (position < listItem.size()) ? listItem.get(position) : null;
	}

	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.message_flow_line, null);
			holder.userName = (TextView) convertView
					.findViewById(R.id.userName);
			holder.messsage = (TextView) convertView
					.findViewById(R.id.userReply);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each item needs sender, message and create_time values, since a missing one makes
		// toString throw.
		HashMap<String, Object> tmp = (HashMap<String, Object>) getItem(position);

		final String userName = tmp.get("sender").toString();
		final String message = tmp.get("message").toString();
		final String create_time = tmp.get("create_time").toString();

		String name;

		// The first three replies get special titles, later ones a floor number
		switch (position) {

		case 0:
			name = "沙发";
			break;
		case 1:
			name = "板凳";
			break;
		case 2:
			name = "地板";
			break;
		default:
			// Position 3 gives "4楼", and position 9 gives "10楼".
			name = (position + 1) + "楼";
			break;
		}

		holder.userName.setText(name + ":");
		holder.messsage.setText(message);
		return convertView;
	}

	static class ViewHolder {

		TextView userName;
		TextView messsage;
	}
}
