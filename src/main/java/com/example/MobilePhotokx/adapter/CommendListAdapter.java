/*
 * Lists the reply messages saved for one picture, loaded from FlowMessagebase by pic_id when the
 * adapter is built. If is_expaned is false, at most 5 rows are reported to the view, while
 * getListLength returns the whole list's size. addData adds a reply both to the list and to the
 * database, and it does not update count.
 */
package com.example.MobilePhotokx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.database.FlowMessagebase;

import java.util.ArrayList;
import java.util.HashMap;

public class CommendListAdapter extends BaseAdapter {

	private ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	private LayoutInflater inflater; // 视图容器
	private int count = 0;
	private Context mContext;
	private FlowMessagebase flowMessagebase;
	private String pic_id;
	private boolean is_expanded;

	public CommendListAdapter(Context context, String pic_id, boolean is_expaned) {

		mContext = context;
		is_expanded = is_expaned;
		inflater = LayoutInflater.from(mContext);
		flowMessagebase = new FlowMessagebase(mContext);
		listItem.clear();
		this.pic_id = pic_id;
		listItem = flowMessagebase.GetMessageList(pic_id);
		count = listItem.size();

		// For example, 12 saved messages with is_expaned false give a count of 5, while 4 messages
		// keep 4.
		if (!is_expaned && count > 5) {
			count = 5;
		}
	}

	public void addData(String sender, String message) {

		HashMap<String, Object> tmp = new HashMap<String, Object>();
		tmp.put("message", message);

		long curTime = System.currentTimeMillis();

		// The current time in epoch milliseconds is kept as a string.
		tmp.put("create_time", curTime + "");

		tmp.put("sender", sender);

		// Appended in memory and inserted into the database under pic_id; count is unchanged, so
		// getCount still reports the constructor's value.
		listItem.add(tmp);
		flowMessagebase.InsertItem(tmp, pic_id);
	}

	public int getCount() {

		return count;
	}

	public int getListLength() {

		return listItem.size();
	}

	public Object getItem(int position) {

		// Bounded by the full list size rather than by count; returns null beyond it.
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

		// The item must carry sender, message and create_time, because toString on a missing value
		// throws.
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
			// For example, position 5 is shown as "6楼".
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
