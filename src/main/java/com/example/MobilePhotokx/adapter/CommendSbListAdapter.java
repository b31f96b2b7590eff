/*
 * Shows reply messages for one picture, taken from FlowSbMessagebase by pic_id in the constructor.
 * getCount is capped at 5 rows unless is_expanded is true, whereas getListLength always returns
 * the full list size. addData stores a new reply in memory and in the database without changing
 * the count fixed at construction.
 */
package com.example.MobilePhotokx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.database.FlowSbMessagebase;

import java.util.ArrayList;
import java.util.HashMap;

public class CommendSbListAdapter extends BaseAdapter {

	private ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	private LayoutInflater inflater; // 视图容器
	private int count = 0;
	private Context mContext;
	private FlowSbMessagebase flowSbMessagebase;
	private String pic_id;
	private boolean is_expanded;

	public CommendSbListAdapter(Context context, String pic_id,boolean is_expanded) {

		mContext = context;
		inflater = LayoutInflater.from(mContext);
		flowSbMessagebase = new FlowSbMessagebase(mContext);
		this.is_expanded = is_expanded;
		listItem.clear();
		this.pic_id = pic_id;
		listItem = flowSbMessagebase.GetMessageList(pic_id);
		count = listItem.size();
		
		// For example, 7 stored replies with is_expanded false give 5 rows, and 2 replies give 2.
		if(!is_expanded&&count>5){
			count=5;
		}

	}

	public void addData(String sender, String message) {

		HashMap<String, Object> tmp = new HashMap<String, Object>();
		tmp.put("message", message);

		long curTime = System.currentTimeMillis();

		// Saved as the string form of the current epoch milliseconds.
		tmp.put("create_time", curTime + "");

		tmp.put("sender", sender);

		// Added to the list and inserted into the database for pic_id; the reported count stays at
		// the value set in the constructor.
		listItem.add(tmp);
		flowSbMessagebase.InsertItem(tmp, pic_id);
	}

	public int getCount() {

		return count;
	}

	public int getListLength() {

		return listItem.size();
	}

	public Object getItem(int position) {

		// Returns null once position reaches the full list size, which may be larger than count.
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

		// Items need sender, message and create_time entries; a missing one makes toString throw.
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
			// For example, position 3 gives "4楼", and position 6 gives "7楼".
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
