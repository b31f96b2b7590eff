/*
 * Lists the friends stored in the local ImportListbase, one row each, in either a view mode or an
 * edit mode. View mode shows each friend's remark and device type, and edit mode shows the blocked
 * label and a delete button. Deleting goes through a confirmation dialog and then a DeleteFriend
 * request; only a successful reply removes the row and the local record. Editing a remark opens a
 * SetRemarkNameActivity dialog, whose callback writes the new text to both the row map and the
 * database. addData appends rows in memory only.
 */
package com.example.MobilePhotokx.adapter;

import android.content.Context;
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
import android.widget.ListView;
import android.widget.TextView;

import com.example.MobilePhotokx.DeleteConfirmDialog;
import com.example.MobilePhotokx.DeleteListener;
import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.SetNameListener;
import com.example.MobilePhotokx.SetRemarkNameActivity;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.soaptool.DeleteFriend;
import com.example.MobilePhotokx.soaptool.http.GetResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendListViewAdapter extends BaseAdapter {
	/**
	 * Each row map holds user_name, user_number, user_remark, is_refused and user_type, whose
	 * values are read through toString().
	 */
	private ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	private LayoutInflater inflater;
	private Context mContext;
	private ListView listView;
	private int count = 0;
	private String machineId;
	private ImportListbase importListbase;
	private String bsqNum;
	
	private boolean is_edit=false;
	public FriendListViewAdapter(Context context,String myMachineId,
			ListView listView,String myBsqNum) {
		mContext = context;
		machineId = myMachineId;
		this.listView = listView;
		bsqNum=myBsqNum;
		inflater = LayoutInflater.from(mContext);
		importListbase = new ImportListbase(context);
		listItem.clear();
		// The list is loaded once here, so later database changes show up only through this
		// adapter's own updates.
		listItem=importListbase.GetFriendList();
		count=listItem.size();

	}

	/**
	 * count is recomputed on every call, so removals made by the delete handler are reflected at
	 * once.
	 */
	public int getCount() {
		count=listItem.size();
		return count;
	}

	/**
	 * No item objects or stable ids are exposed: getItem always returns null and getItemId always
	 * returns 0.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	/**
	 * Only changes state; the caller must refresh the list for existing rows to switch mode.
	 */
	public void setEidtState(boolean edit){
		is_edit=edit;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_line_manage, null);
			holder.userName = (TextView) convertView.findViewById(R.id.user_name);
			holder.userNum=(TextView) convertView.findViewById(R.id.user_number);
			holder.userDelete = (Button) convertView.findViewById(R.id.user_delete);
			holder.userRemark = (TextView) convertView.findViewById(R.id.user_remark);
			holder.is_new = (ImageView) convertView.findViewById(R.id.has_new);
			holder.userShiled=(TextView) convertView.findViewById(R.id.user_shield);
			holder.userType = (TextView) convertView.findViewById(R.id.user_type);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Each mode hides the other mode's views and shows its own, as a recycled row may come from
		// the other mode.
		if (is_edit) {
			holder.userRemark.setVisibility(View.GONE);
			holder.userType.setVisibility(View.GONE);
			holder.userShiled.setVisibility(View.VISIBLE);
			holder.userDelete.setVisibility(View.VISIBLE);
		}else {
			holder.userShiled.setVisibility(View.GONE);
			holder.userDelete.setVisibility(View.GONE);
			holder.userRemark.setVisibility(View.VISIBLE);
			holder.userType.setVisibility(View.VISIBLE);
		}
		final HashMap<String, Object> hmap = listItem.get(position);
		String t_name = hmap.get("user_name").toString();
		final String user_num = hmap.get("user_number").toString();
		final String user_remark = hmap.get("user_remark").toString();
		String is_refused=hmap.get("is_refused").toString();
		Log.e("returnFriList",hmap.get("user_type").toString());
		// If user_type does not parse as an integer, userType stays 0, which gives an empty type
		// label.
		int userType = 0;
		try {
			userType=Integer.valueOf(hmap.get("user_type").toString());
		} catch (Exception e) {

		}

		// is_refused "0" hides the indicator and clears the blocked label; any other value, such
		// as "1", shows both. Rows from addData store the Integer 0, whose toString() is "0".
		if (is_refused.equals("0")) {
			holder.is_new.setVisibility(View.INVISIBLE);
			holder.userShiled.setText("");
		}else {
			holder.is_new.setVisibility(View.VISIBLE);
			holder.userShiled.setText("已屏蔽");
		}
		// Types 2 and 3 both show the phone label and type 4 shows the computer label; 0, 1 and
		// any other value show nothing.
		switch (userType){
			case 0:
				holder.userType.setText("");break;
			case 1:
				holder.userType.setText("");break;
			case 2:
				holder.userType.setText("手机");break;
			case 3:
				holder.userType.setText("手机");break;
			case 4:
				holder.userType.setText("电脑");break;
			default:
				holder.userType.setText("");
				break;
		}

		// An empty name falls back to a placeholder label.
		if (t_name.length() > 0) {
			holder.userName.setText(t_name);
		} else {
			holder.userName.setText("佚名");
		}
		holder.userNum.setText("["+user_num+"]");
		// An empty remark shows a bracketed placeholder prompt instead of empty brackets.
		if (user_remark.length() > 0) {
			holder.userRemark.setText("["+user_remark+"]");
		}else {
			holder.userRemark.setText("[备注]");
		}
		holder.userRemark.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The current remark is passed along so the dialog can start from it.
				UpdateUserRemark(user_num,user_remark,holder,position);
			}
		});
		holder.userDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final DeleteConfirmDialog deleteConfirmDialog = new DeleteConfirmDialog(mContext, "删除该好友？");
				DeleteListener deleteListener = new DeleteListener() {
					@Override
					public void deleteUser() {
						final Handler myHandler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								Bundle b = msg.getData();
								GetResponse response = (GetResponse) b
										.get(AppConstants.SOAP_RESPONSE);
								// The row is removed by its map, wherever earlier removals have
								// moved it, and only after the server reports success.
								if (response.success) {
									listItem.remove(hmap);
									notifyDataSetChanged();
									importListbase.DeleteFriend(user_num);
								}
							}
						};
						DeleteFriend deleteFriend = new DeleteFriend(machineId, user_num, myHandler);
						deleteFriend.start();
						// The dialog closes as soon as the request starts, before any reply.
						deleteConfirmDialog.hidDialog();
					}
				};
				deleteConfirmDialog.setDialogListener(deleteListener);
				deleteConfirmDialog.showDialog();

			}
		});
		return convertView;
	}

	/**
	 * The row is found again by the captured position when the dialog returns; its map gets the
	 * new remark, and so does ImportListbase, keyed by number.
	 */
	private void UpdateUserRemark(final String bsq_num,final String remark,
			 final ViewHolder holder,final int position){
		
		final SetRemarkNameActivity setRemarkNameActivity = new SetRemarkNameActivity(mContext,remark,bsq_num,machineId);
		SetNameListener setNameListener = new SetNameListener() {
			
			@Override
			public void displayName(String input) {
				HashMap<String, Object> hmap = listItem.get(position);
				hmap.put("user_remark", input);
				listItem.set(position, hmap);
				importListbase.SetRemarkName(bsq_num, input);
				notifyDataSetChanged();

			}
		};
		setRemarkNameActivity.setDialogListener(setNameListener);
		setRemarkNameActivity.showDialog();

	}
	
	/**
	 * Does not call notifyDataSetChanged, so the caller must refresh the list to show the new row.
	 */
	public void addData(String nickname,String number) {
		HashMap<String, Object> tmp = new HashMap<String, Object>();
		// user_type 0 gives an empty type label, and is_refused 0 marks the friend as not blocked.
		tmp.put("user_type", 0);
		tmp.put("user_name", nickname);
		tmp.put("user_number", number);
		tmp.put("user_remark", "");
		tmp.put("select", 1);
		tmp.put("is_refused", 0);
		listItem.add(tmp);
	}
	/**
	 * Holds both modes' views for a row, so getView only toggles visibility and never re-inflates.
	 */
	static class ViewHolder {
		TextView userName;
		TextView userRemark;
		TextView userNum;
		TextView userType;
		TextView userShiled;
		Button userDelete;
		ImageView is_new;
	}
}
