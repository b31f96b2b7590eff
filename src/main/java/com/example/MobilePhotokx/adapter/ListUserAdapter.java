/*
 * Shows the friends stored in ImportListbase as a list with one checkable row per friend, and
 * keeps each row's "select" flag the same in the in-memory maps and in that store. A tap on a row
 * or on its checkbox flips the flag in both places. getSender then collects the maps flagged 1,
 * and ClearData resets them. In edit mode each row shows a delete button. After a confirm dialog,
 * it sends a DeleteFriend request and removes the friend from the list and the store only when the
 * reply reports success. getView reads user_name, user_number, user_remark, is_refused and select
 * from each map with toString.
 */
package com.example.MobilePhotokx.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.DeleteConfirmDialog;
import com.example.MobilePhotokx.DeleteListener;
import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.soaptool.AddFriend;
import com.example.MobilePhotokx.soaptool.DeleteFriend;
import com.example.MobilePhotokx.soaptool.http.GetResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class ListUserAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Row data, one map per friend. The constructor replaces it with the store's list, and
	 * getView's listeners, the add and delete handlers and getSender all then work on that same
	 * list.
	 */
	private ArrayList<HashMap<String, Object>> listItem=new ArrayList<HashMap<String, Object>>();
	private LayoutInflater inflater;	
	private ImportListbase importListbase;
	/**
	 * Passed to every AddFriend and DeleteFriend request made here.
	 */
	private String machineId = "";
	private ListView listView = null;
	/**
	 * When true, rows show the delete button instead of the type label. getView reads it on each
	 * draw, so a change takes effect only after a redraw.
	 */
	private boolean is_edit = false;
	private static int convertViewCounter = 0;
	private int count=0;
	private String modify_str = "";
	/**
	 * The user's own number, which AddUser refuses to add as a friend.
	 */
	private String bsqNum;
	
	public ListUserAdapter(Context context, String machineId, ListView listView, boolean is_edit, String number) {
		this.mContext = context;
		this.machineId = machineId;
		this.listView = listView;
		this.is_edit = is_edit;
		this.bsqNum = number;
		inflater=LayoutInflater.from(mContext);
		importListbase=new ImportListbase(context);
		
		listItem.clear();
		// The rows come from the store, so each row's select flag starts as whatever was last
		// saved there.
		listItem=importListbase.GetFriendList();
		count=listItem.size();
	}
	/**
	 * 添加数据
	 * @param nickname
	 * @param number
	 */
	public void addData(String nickname, String number) {
		// New friends start selected, and the store is told so too, which makes the new row part
		// of getSender's result at once. This method does not redraw; AddUser calls
		// notifyDataSetChanged after it.
		HashMap<String, Object> tmp= new HashMap<String, Object>();
		tmp.put("user_type", 0);
		tmp.put("user_name",nickname);
		tmp.put("user_number",number);
		tmp.put("user_remark", "");
		tmp.put("select", 1);
		tmp.put("is_refused", 0);
		listItem.add(tmp);
		
		importListbase.updateSelect(number, 1);
	}
	/**
	 * 清除选中状态
	 */
	public void ClearData() {		
		for (int i = 0; i < listItem.size(); i++) {
			HashMap<String, Object> hmap = listItem.get(i);
			// Comparing the text form treats an Integer 1 and the string "1" alike. Only selected
			// rows touch the store. Nothing is redrawn here, so visible checkboxes keep their look
			// until the adapter is notified.
			if(hmap.get("select").toString().equals("1")){
				String user_num=hmap.get("user_number").toString();
				importListbase.updateSelect(user_num, 0);
				
				hmap.put("select", 0);
			}
		}
	}
	
	/**
	 * 设置编辑状态
	 * @param is_edit
	 */
	public void setEidtState(boolean is_edit) {
		this.is_edit = is_edit;
	}
	
	/**
	 * 获取被选中的发送者
	 */
	public ArrayList<HashMap<String, Object>> getSender() {
		ArrayList<HashMap<String, Object>> user = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> tmp;

		// The returned list holds the same map objects as listItem, so any edit to them also
		// changes the rows.
		count=listItem.size();
		for (int i = 0; i < count; i++) {
			tmp=listItem.get(i);
			String flag=tmp.get("select").toString();
			Log.e("check", flag);
			if(flag.equals("1"))
				user.add(tmp);
		}
		return user;
	}
	
	@Override
	public int getCount() {
		Log.e("count", listItem.size()+"");
		return listItem.size();
	}

	@Override
	public Object getItem(int i) {
		// An index at or past the end returns null instead of throwing.
		if (i< listItem.size()) {
			return listItem.get(i);	
		}
		return null;
		
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		final ViewHolder holder;
		// 一般的listview通过这个方法来判断是否显示前一个view的内容
		if (convertView == null) {// 如果不用上次的缓存，则重新生成一个item
			// A new view has its children looked up once and cached in a ViewHolder on its tag. A
			// recycled view reuses that holder.
			holder = new ViewHolder();
			convertView=inflater.inflate(R.layout.sender_line, null);
			convertViewCounter++;
			holder.checkbox=(CheckBox)convertView.findViewById(R.id.checkbox);
			holder.userName= (TextView)convertView.findViewById(R.id.user_name);
			holder.userNum = (TextView)convertView.findViewById(R.id.user_number);
			holder.userDelete = (Button)convertView.findViewById(R.id.user_delete);
			holder.userType = (TextView)convertView.findViewById(R.id.user_type);
			holder.user_line = (RelativeLayout)convertView.findViewById(R.id.user_line);
			holder.is_new = (ImageView) convertView.findViewById(R.id.has_new);
			convertView.setTag(holder);// 把该view记住
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Views are recycled, so every text, visibility and listener below is reset for this
		// position rather than left over from an earlier row.
		holder.user_line.setVisibility(View.VISIBLE);
		HashMap<String, Object> hmap = listItem.get(position);
		final String t_name = hmap.get("user_name").toString();
		// An empty name falls back to a fixed placeholder label.
		if(t_name.length() > 0)
			holder.userName.setText(t_name);
		else 
			holder.userName.setText("佚名");
		final String user_num = hmap.get("user_number").toString();
		final String user_remark = hmap.get("user_remark").toString();
		final String is_refused = hmap.get("is_refused").toString();
		
		int userType = 0;
		// Any failure, including a null or non-numeric user_type, leaves userType at 0 and so
		// gives a blank label.
		try {
			userType = Integer.valueOf(hmap.get("user_type").toString());
		} catch (Exception e) {
			
		}
		// Codes 2 and 3 share one label and 4 has another; 0, 1 and any other code show nothing.
		switch (userType) {
		case 0:
			holder.userType.setText("");
			break;
		case 1:
			holder.userType.setText("");
			break;
		case 2:
			holder.userType.setText("手机");
			break;
		case 3:
			holder.userType.setText("手机");
			break;
		case 4:
			holder.userType.setText("电脑");
			break;
		default:
			holder.userType.setText("");
			break;
		}
		
		// Only the text "0" hides the marker; any other value shows it.
		if(is_refused.equals("0"))
			holder.is_new.setVisibility(View.INVISIBLE);
		else
			holder.is_new.setVisibility(View.VISIBLE);
		
		// A remark, when set, takes the number's place in the brackets. For example, remark "Li"
		// shows "[Li]", while an empty remark with number 12345 shows "[12345]".
		if(user_remark.length() > 0)
			holder.userNum.setText("["+user_remark+"]");
		else
			holder.userNum.setText("["+user_num+"]");
		
		final String is_select=hmap.get("select").toString();
		Log.e("select", position+"  "+is_select);
		if(is_select.equals("1"))
			holder.checkbox.setChecked(true);
		else
			holder.checkbox.setChecked(false);
		
		// The CheckBox toggles itself before onClick runs, so isChecked already returns the new
		// state. The flag is written to both the map and the store so the two stay the same.
		holder.checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
				HashMap<String, Object> tmp = listItem.get(position);	
				boolean is_check=holder.checkbox.isChecked();
				if(is_check){
					Log.e("check", "true");
					tmp.put("select", 1);
					importListbase.updateSelect(user_num, 1);
				}
				else{
					Log.e("check", "false");
					tmp.put("select", 0);
					importListbase.updateSelect(user_num, 0);
				}
				listItem.set(position, tmp);
			}
		});
		
		// Tapping the row itself does not toggle the CheckBox, so this code flips it by hand from
		// its current state and saves the new flag in both places.
		holder.user_line.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
				HashMap<String, Object> tmp = listItem.get(position);	
				boolean is_check=holder.checkbox.isChecked();
				if(is_check){
					tmp.put("select", 0);
					holder.checkbox.setChecked(false);
					importListbase.updateSelect(user_num, 0);
				}
				else{
					tmp.put("select", 1);
					holder.checkbox.setChecked(true);
					importListbase.updateSelect(user_num, 1);
				}
				Log.e("select", t_name+"");
				listItem.set(position, tmp);
			}
		});
		
		if (is_edit) {
			holder.userDelete.setVisibility(View.VISIBLE);
			holder.userType.setVisibility(View.INVISIBLE);
		}
		else {
			holder.userDelete.setVisibility(View.INVISIBLE);
			holder.userType.setVisibility(View.VISIBLE);
		}
		
		holder.userDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The server call starts only after the user confirms. The dialog is hidden as
				// soon as the request starts, not when the reply arrives.
				DeleteConfirmDialog deleteConfirmDialog = new DeleteConfirmDialog(mContext, "删除该好友？");
				DeleteListener deleteListener = new DeleteListener() {
					@Override
					public void deleteUser() {
						Handler myHandler = new Handler() {
							public void handleMessage(Message msg) {
								Bundle b = msg.getData();
								// A failed reply changes nothing, so the friend stays in both the
								// list and the store.
								GetResponse response = (GetResponse)b.get(AppConstants.SOAP_RESPONSE);
								if (response.success) {
									// By its map, as earlier removals may have moved the row.
									listItem.remove(hmap);
									notifyDataSetChanged();
									importListbase.DeleteFriend(user_num);
								}
							}
						};
						
						DeleteFriend deleteFriend = new DeleteFriend(machineId, user_num, myHandler);
						deleteFriend.start();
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
     * Checks the typed number in order. It must not be the user's own number, and it must not
     * already be a friend in the store. Only then does AddFriend go to the server, and its reply
     * is handled by myHandler.
     */
    private void AddUser(EditText editText) {
		String add_number = editText.getText().toString();
		
			Handler myHandler = new Handler() {
				public void handleMessage(Message msg) {
					Bundle b=msg.getData();
					// Bundle.getInt returns 0 when "Exist" is missing, so such a reply takes the
					// failure branch. -2 means the number was not found, 1 means success, and any
					// other value is ignored.
					int result = b.getInt("Exist");
					switch (result) {
					case -2:
						Toast t = InfoToast.makeText(mContext, "此号不存在", Gravity.CENTER, Toast.LENGTH_LONG);
						t.show();
						break;
					case 0:
						t = InfoToast.makeText(mContext, "添加失败", Gravity.CENTER, Toast.LENGTH_LONG);
						t.show();
						break;
					case 1:
						// On success the friend is written to the store and appended as selected
						// through addData. Then the list is redrawn and the input is cleared for
						// the next entry.
						String nickName=b.getString("NickName");
						importListbase.insertNewFriend(nickName, add_number,"0","");	
						addData(nickName,add_number);
						notifyDataSetChanged();								
						
						editText.setText("");
						editText.setHint("请输入对方倍视亲号");
						t = InfoToast.makeText(mContext, "添加成功", Gravity.CENTER, Toast.LENGTH_LONG);
						t.show();
						break;
					default:
						break;
					}
				}
			};
				
			if(add_number.equals(bsqNum)){
				Log.e("click", "addFri1");
				Toast t = InfoToast.makeText(mContext, "你输入的是自己的倍视亲号。", Gravity.CENTER, Toast.LENGTH_LONG);
				t.show();
			}
			else {
				if(importListbase.IsExistFriend(add_number)){
					Toast t = InfoToast.makeText(mContext, "您已添加此人为好友", Gravity.CENTER, Toast.LENGTH_LONG);
					t.show();
				} else {
					AddFriend addFriend = new AddFriend(machineId, add_number, "", myHandler);
					addFriend.start();
				}				
			}
	}
	
	/**
	 * Holds one row's child views so getView does not repeat findViewById on recycled rows.
	 */
	static class ViewHolder {
		CheckBox checkbox;
		TextView userName;
		TextView userNum;
		TextView userType;
		Button userDelete;
		RelativeLayout user_line;
		ImageView is_new;
	}
}
