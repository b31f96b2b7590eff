/*
 * Fills a notice list from maps holding "name", "number", "type" and "count", one line per notice.
 * Each bind looks up a remark for the number through ImportListbase and shows it beside the name.
 * Types "1" to "4" choose the notice text, and any other type hides both text views.
 */
package com.example.MobilePhotokx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.database.ImportListbase;

import java.util.ArrayList;
import java.util.HashMap;

public class NoticeListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, String>> Notice_map;
	private ImportListbase importListbase;

	static class ViewHolder {
		TextView userName;
		TextView noticeText;
	}

	public NoticeListAdapter(Context context,
			ArrayList<HashMap<String, String>> hmap) {
		mContext = context;
		Notice_map = hmap;
		inflater = LayoutInflater.from(mContext);
		importListbase = new ImportListbase(context);
	}

	@Override
	public int getCount() {
		return Notice_map.size();
	}

	@Override
	public Object getItem(int position) {
		// No item object or id is exposed; callers read the list they passed in.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.notice_line_layout, null);
			holder = new ViewHolder();
			holder.userName = (TextView) convertView
					.findViewById(R.id.notice_name);
			holder.noticeText = (TextView) convertView
					.findViewById(R.id.notice_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, String> hmap = Notice_map.get(position);
		String name = hmap.get("name");
		String number = hmap.get("number");
		String type = hmap.get("type");
		// 照片数目
		String size = hmap.get("count");
		// Queried for every bind, including recycled rows.
		String remark = importListbase.GetRemarkName(number);
		if (remark.length() > 0) {
			holder.userName.setText(name + "[" + remark + "]");
		} else {
			// The anonymous placeholder is used only when there is no remark and the name is
			// empty.
			if (name.length() == 0) {
				name = "佚名";
			}
			holder.userName.setText(name);
		}
		
		String notice = "";

		if (type.equals("1")) {
			//分享图片
			notice = "分享给你"+ size + "张新照片";
			
		}else if (type.equals("2")) {
			//添加好友
			notice = "添加你为好友";
		}else if (type.equals("3")) {
			//收藏图片
			notice = "收藏了你分享的"+size+"张照片";
		}else if (type.equals("4")) {
			//留言,显示留言的内容
			notice = size;
		}
		if (type.equals("1") || type.equals("2")||type.equals("3")||type.equals("4")) {
			// 复用的行可能之前被隐藏
			holder.userName.setVisibility(View.VISIBLE);
			holder.noticeText.setVisibility(View.VISIBLE);
			holder.noticeText.setText(notice);
		} else {
			// An unknown type still takes a row in the list; only its two text views are hidden.
			holder.userName.setVisibility(View.GONE);
			holder.noticeText.setVisibility(View.GONE);
		}
		return convertView;
	}

}
