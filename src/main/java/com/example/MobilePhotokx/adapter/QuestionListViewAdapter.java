/*
 * Shows a fixed FAQ as an expandable list in which each question is a group holding exactly one
 * answer as its only child. questions[i] is paired with answers[i], so both arrays must keep the
 * same length and order. Rows are plain TextViews built in code, with answers indented and
 * coloured differently from questions.
 */
package com.example.MobilePhotokx.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.example.MobilePhotokx.R;

public class QuestionListViewAdapter extends BaseExpandableListAdapter {

	private LayoutInflater inflater;
	private Context mContext;

	private String[] questions = { "○  手机照片可以发给谁?", "○  收发照片需要在同一局域网吗?",
			"○  手机3G发照片费流量不?", "○  电脑里的照片怎么发给相框或手机?", "○  超级相框自动播放所有收到的照片?",
			"○  陌生人误发照片给我怎么办?", "○  对方会知道我屏蔽他吗?", "○  服务器会一直保留我发的照片不?",
			"○  国外能用不?" };

	/**
	 * Indexed by group position in getChild and getChildView, so its order must match questions.
	 */
	private String[] answers = {
			"另一个拥有云图号的用户，比如云图超级相框，安装了“照片快享”应用的手机，或者“照片快享”PC端。",
			"不需要。随时随地，联网就行。",
			"200K左右一张照片，跟微信差不多。",
			"在云图官网登陆照片快享PC端。",
			"自动刷新并循环播放最新收到的照片。",
			"屏蔽对方。",
			"不会。",
			"只保留15天，等对方下载。",
			"微信能用的地方都能用。" };

	public QuestionListViewAdapter(Context c) {
		mContext = c;
	}

	@Override
	public int getGroupCount() {
		return questions.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every question expands to its single answer.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return questions[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return answers[groupPosition];
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// With hasStableIds false, the constant child id is not relied on for identity.
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		TextView myText;
		if (convertView != null) {
			// A recycled view is assumed to be a TextView from createView, so only its text is
			// reset.
			myText = (TextView) convertView;
			myText.setText(questions[groupPosition]);
		} else {
			myText = createView(questions[groupPosition], false);
		}
		return myText;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		TextView myText;
		if (convertView != null) {
			myText = (TextView) convertView;
			myText.setText(answers[groupPosition]);
		} else {
			myText = createView(answers[groupPosition], true);
		}
		return myText;
	}

	/**
	 * Child rows use the orange colour and a 30-pixel left indent, group rows list_left with none;
	 * padding is in pixels and setTextSize(float) takes scaled pixels, so 16 follows the user's
	 * font setting.
	 */
	private TextView createView(String content, boolean ischild) {
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		TextView myText = new TextView(mContext);
		myText.setLayoutParams(layoutParams);
		if (ischild) {
			myText.setTextColor(mContext.getResources().getColor(R.color.orange));
			myText.setPadding(30, 20, 10, 20);
		} else {
			myText.setTextColor(mContext.getResources().getColor(R.color.list_left));
			myText.setPadding(0, 20, 10, 20);
		}
		myText.setTextSize(16.0f);
		myText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		myText.setText(content);
		return myText;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Answers ignore taps; only group rows respond by expanding.
		return false;
	}

}
