/*
 * Binds a list of received photos to a grid: each row shows a thumbnail, sender, send time and an
 * optional message, with actions to open the picture, open the sender's details and reply. The
 * caller supplies rows with GetListItemAll as maps keyed by "id", "pic_url", "postTime",
 * "Message", "fromUser", "fromNumber" and "is_select". getCount refreshes the cached count that
 * getPath, getMessage and getListLength rely on. All rows share one reply toolbar, input box and
 * send button passed in from the screen; each reply tap rebinds that send button to the tapped
 * row. Network work runs on background threads that report back through Handlers created on the UI
 * thread.
 */
package com.example.MobilePhotokx.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.DeleteConfirmDialog;
import com.example.MobilePhotokx.DeleteListener;
import com.example.MobilePhotokx.ImportDetailActivity;
import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.ReceiveActivity;
import com.example.MobilePhotokx.ViewShareImageListener;
import com.example.MobilePhotokx.ViewWebPictureActivity;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.database.NetworkPhotoBase;
import com.example.MobilePhotokx.soaptool.DeletePictureOrDownload;
import com.example.MobilePhotokx.soaptool.DownloadImages;
import com.example.MobilePhotokx.soaptool.ReplyMessage;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.tools.FormatterTime;
import com.example.MobilePhotokx.tools.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class NewestDetailAdapter extends BaseAdapter {
	/**
	 * Holds a row's child views so a recycled row, found again through its tag, skips the
	 * findViewById lookups.
	 */
	static class ViewHolder {
		LinearLayout btn_reply;
		TextView from_display;
		TextView from_number;
		ImageView image;
		TextView time_textview;
		TextView mess_title;
		TextView mess_display;
	}

	private GridView gridView;
	private int currentIndex;
	private int mFirstVisibleItem, mVisibleItemCount;
	private int lastClickIndex = 0;
	private float clickY = 0.0f;
	private Context mContext;
	private ArrayList<HashMap<String, Object>> img_url;
	private HashMap<String, Object> tmp;
	private LayoutInflater mInflater;
	/**
	 * Cached list size, updated only by getCount and Ignoreimages; after GetListItemAll or clear
	 * it lags until getCount runs again.
	 */
	private int count = 0;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private ViewShareImageListener viewShareImageListener;
	private String machineId, myNumber;
	private Activity mactivity;
	private boolean is_conn;
	private LinearLayout toolbar;
	private EditText reply_box;
	private Button btn_reply;
	/**
	 * pic_url of the row whose reply box was opened last, so a draft survives reopening the same
	 * photo but is wiped when another photo is chosen.
	 */
	private String lastReplyUrl = "";

	public NewestDetailAdapter(Activity mactivity, Context context,
			GridView gridview, String androidId, String myNumber,
			boolean is_conn, LinearLayout tool_view, EditText reply_box,
			Button btn_reply) {
		mContext = context;
		this.mactivity = mactivity;
		gridView = gridview;
		this.machineId = androidId;
		this.myNumber = myNumber;
		this.is_conn = is_conn;
		this.toolbar = tool_view;
		this.reply_box = reply_box;
		this.btn_reply = btn_reply;
		mInflater = LayoutInflater.from(mContext);
		img_url = new ArrayList<HashMap<String, Object>>();
		// Stub and empty-URI cases both show the loading drawable and a failed load shows
		// fail_loading; images are cached in memory and on disk, and RGB_565 uses 2 bytes per
		// pixel instead of 4.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.loading)
				.showImageForEmptyUri(R.drawable.loading)
				.showImageOnFail(R.drawable.fail_loading).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	private boolean isFirstEnter = true;

	// 从外部获取数据
	public void GetListItemAll(ArrayList<HashMap<String, Object>> items) {
		// Keeps the caller's list by reference and neither updates count nor notifies the view;
		// the grid picks it up on the next getCount or notifyDataSetChanged.
		img_url = items;
	}

	public int getCount() {
		count = img_url.size();
		return count;
	}

	// 获取类目的长度
	public int getListLength() {
		// Returns the last cached size, which is 0 until getCount has been called once.
		return count;
	}

	public Object getItem(int position) {
		return img_url.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	// 获取每一个位置的数据
	public String getPath(int position) {
		// The bound is the cached count, not the live list size, so a position at or past it
		// returns null.
		if (position < count) {
			return img_url.get(position).get("pic_url").toString();
		} else {
			return null;
		}
	}

	// 根据id获取每一个留言
	public String getMessage(int position) {
		if (position < count) {
			return img_url.get(position).get("Message").toString();
		} else {
			return null;
		}
	}

	// 忽略选中的对象
	public void Ignoreimages() {
		// Decrementing i after a removal makes the next pass re-check the slot the following entry
		// shifted into; e.g. for [A=1, B=1, C=0], A is removed at i=0, i goes to -1 then 0, B is
		// removed from slot 0 and C is kept.
		for (int i = 0; i < img_url.size(); i++) {
			View view = gridView.getChildAt(i);
			// is_select为1，表示此项已被选中
			String select = img_url.get(i).get("is_select").toString();
			Log.e("select", select + "  " + i);
			if (select.equals("1")) {
				img_url.remove(i);
				Log.e("remove", i + "");
				i--;
			}
		}
		// Only the cached count is refreshed; the view is not notified here.
		count = img_url.size();
	}

	// 复制选中的对象
	public void CopySelectItem(String user_number) {
		DownloadImages download = new DownloadImages(user_number, mContext);
		// Entries flagged as selected are then dropped from the adapter's list.
		Ignoreimages();
	}

	// 清空适配器中的对象
	public void clear() {
		if (img_url != null) {
			// Empties the shared list in place, so the list given to GetListItemAll is emptied
			// too; count keeps its old value until getCount.
			img_url.clear();
		}
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		// Inflate and look up children only for a new row; a recycled row reuses the holder from
		// its tag.
		if (view == null) {
			view = mInflater.inflate(R.layout.file_newest_detail, null);
			holder = new ViewHolder();
			holder.image = (ImageView) view.findViewById(R.id.gridImageView);
			holder.time_textview = (TextView) view.findViewById(R.id.send_time);
			holder.from_display = (TextView) view.findViewById(R.id.from_sb);
			holder.from_number = (TextView) view.findViewById(R.id.from_number);
			holder.mess_title = (TextView) view.findViewById(R.id.message_title);
			holder.mess_display = (TextView) view
					.findViewById(R.id.message_display);
			holder.btn_reply = (LinearLayout) view.findViewById(R.id.btn_reply);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// A position past the list returns the row as it was, without rebinding.
		if (i < img_url.size()) {
			tmp = img_url.get(i);
			// 图片id
			final String pic_id = (String) tmp.get("id");
			// 图片路径
			final String thu_path = tmp.get("pic_url").toString();
			// 发送时间
			String str_time = tmp.get("postTime").toString();
			// 留言
			final String str_message = tmp.get("Message").toString();
			// 用户名称
			final String userName = tmp.get("fromUser").toString();
			// 用户号
			final String userNumber = tmp.get("fromNumber").toString();
			Logger.e("str", str_time);
			// A time string containing a comma is shown as is; any other value is turned into a
			// relative time by FormatterTime.GetDistance.
			if (str_time.contains(",")) {
				holder.time_textview.setText(str_time);
			} else {
				holder.time_textview.setText(new FormatterTime()
						.GetDistance(str_time));
			}
			holder.image.setTag(thu_path);
			holder.from_display.setText("来自: " + userName);
			holder.from_number.setText("[" + userNumber + "]");

			// An empty message hides the title and text so the row collapses, while the reply
			// button stays visible in both cases.
			if (str_message.length() > 0) {
				holder.mess_title.setVisibility(View.VISIBLE);
				holder.mess_display.setVisibility(View.VISIBLE);
				holder.btn_reply.setVisibility(View.VISIBLE);
				holder.mess_display.setText(str_message);
			} else {
				holder.mess_title.setVisibility(View.GONE);
				holder.mess_display.setVisibility(View.GONE);
				holder.btn_reply.setVisibility(View.VISIBLE);
			}
			// Loads asynchronously with the options above, showing the stub drawable until the
			// image arrives.
			imageLoader.displayImage(thu_path, holder.image, options);
			holder.image.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// Both flags are false because the viewer is opened from this list.
					intent.setClass(mContext, ViewWebPictureActivity.class);
					intent.putExtra("url", thu_path);
					intent.putExtra("sender", userName);
					intent.putExtra("sender_number", userNumber);
					intent.putExtra("id", pic_id);
					intent.putExtra("from_flow", false);
					intent.putExtra("from_top", false);
					mContext.startActivity(intent);
				}
			});

			// 来自
			holder.from_display.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Looks up the sender by number; a null result means the tap does nothing.
					ImportListbase importListbase = new ImportListbase(mContext);
					HashMap<String, Object> tmp = importListbase
							.GetSenderList(userNumber);
					if (tmp != null) {
						try {
							String user_name = tmp.get("user_name").toString();
							String user_number = tmp.get("user_number")
									.toString();
							String is_friend = tmp.get("is_friend").toString();
							String user_remark = tmp.get("user_remark")
									.toString();
							String count = tmp.get("pic_count").toString();
							String machine_id = "";

							// machine_id is read only when pic_count is not "0"; an empty
							// machine_id sends the user to ReceiveActivity instead of the detail
							// screen.
							if (!count.equals("0")) {
								machine_id = tmp.get("machine_id").toString();
							}
							// 没有machineId
							if (machine_id.length() == 0) {
								Intent j = new Intent(mContext,
										ReceiveActivity.class);
								j.putExtra("first_open", true);
								mContext.startActivity(j);
							} else {
								Intent j = new Intent(mContext,
										ImportDetailActivity.class);
								j.putExtra("name", user_name);
								j.putExtra("number", user_number);
								j.putExtra("user_remark", user_remark);
								j.putExtra("is_friend", is_friend);
								j.putExtra("machine_id", machine_id);
								j.putExtra("bsq_number", myNumber);
								j.putExtra("is_conn", is_conn);
								mContext.startActivity(j);
							}
						} catch (Exception e) {
							// Any failure reading the record, such as a missing key making
							// toString throw, falls back to the same ReceiveActivity screen.
							Intent j = new Intent(mContext, ReceiveActivity.class);
							j.putExtra("first_open", true);
							mContext.startActivity(j);
						}
					}
				}
			});
			
			//回复留言
			holder.btn_reply.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The toolbar and input box are shared by every row, so opening one row's
					// reply takes them over.
					toolbar.setVisibility(View.VISIBLE);
					reply_box.requestFocus();
					if (!thu_path.equals(lastReplyUrl)) {
						reply_box.setText(""); // 清空输入内容
						lastReplyUrl = thu_path; // 改变lastReplyUrl
					}
					reply_box.setHint("回复 " + userName + ":");
					InputMethodManager inputManager = (InputMethodManager) reply_box
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(reply_box, 0);
					// Each reply tap replaces the send button's listener, so a send always goes to
					// the row opened last.
					btn_reply.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							String message = reply_box.getText().toString();
							if (message.length() > 0) {
								// Created on the UI thread inside the click, so the reply result
								// is handled there; it expects a GetResponse under
								// AppConstants.SOAP_RESPONSE.
								Handler myhandler = new Handler() {
									@Override
									public void handleMessage(Message msg) {
										Bundle b = msg.getData();
										GetResponse response = (GetResponse) b
												.get(AppConstants.SOAP_RESPONSE);
										if (!response.success) {
											UIToast.showToast(mContext, "发送失败",
													Gravity.CENTER, Toast.LENGTH_LONG);
										} else {
											UIToast.showToast(mContext, "发送成功",
													Gravity.CENTER, Toast.LENGTH_LONG);
											// The box is cleared only on success, so a failed
											// reply keeps its text for the next try.
											reply_box.setText("");
										}
									}
								};
								// The toolbar and keyboard are hidden right after the thread
								// starts, without waiting for the result.
								new ReplyMessage(machineId,
										myNumber, userNumber,
										message, myhandler).start();
								//隐藏所有键盘
								toolbar.setVisibility(View.GONE);
								reply_box.clearFocus();
								((InputMethodManager) mContext
										.getSystemService(Context.INPUT_METHOD_SERVICE))
										.toggleSoftInput(0,
												InputMethodManager.HIDE_NOT_ALWAYS);
							} else {
								UIToast.showToast(mContext, "输入不能为空",
										Gravity.CENTER, Toast.LENGTH_LONG);
							}
						}
					});
				}
			});
		}
		return view;
	}

	// 保存指定图片
	@SuppressWarnings("deprecation")
	private void SavePicture(final int position) {
		// The handler switches on the "success" int: -1 shows a server error, 0 shows saved, and 1
		// also tells the server the picture was downloaded (mode 0) before showing saved; other
		// values do nothing.
		final HashMap<String, Object> tmp = img_url.get(position);
		// 图片链接
		final String pic_url = tmp.get("pic_url").toString();
		// 用户号
		final String userNumber = tmp.get("fromNumber").toString();

		final Handler myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				int is_sucess = data.getInt("success");
				switch (is_sucess) {
				// 服务器异常
				case -1:
					UIToast.showToast(mContext, "服务器工作异常", Gravity.CENTER, Toast.LENGTH_LONG);
					break;
				// 表示已成功保存
				case 0:
					UIToast.showToast(mContext, "已保存到本地", Gravity.CENTER, Toast.LENGTH_LONG);
					break;
				case 1:
					Handler myHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							InfoToast.makeText(mContext, "已保存到本地",
									Gravity.CENTER, Toast.LENGTH_SHORT).show();
						}
					};
					// 通知服务器该图片已下载
					new DeletePictureOrDownload(machineId, userNumber, pic_url,
							0, myHandler).start();
					break;
				}
			}
		};
		// 启动一个线程去下载图片
		Thread t = new Thread() {
			@Override
			public void run() {
				colloectPic(userNumber, myHandler, position);
				Log.e("download", pic_url);
			}
		};
		t.start();
		UIToast.showToast(mContext, "开始下载", Gravity.CENTER, Toast.LENGTH_SHORT);
	}

	// 收藏指定图片
	private void colloectPic(String user_number, Handler handler,
			int position) {
		// Reads the row by the position captured in SavePicture, on the worker thread.
		HashMap<String, Object> tmp = img_url.get(position);
		DownloadImages download = new DownloadImages(user_number, mContext,
				handler);
		download.CollectImage(mContext.getContentResolver(), tmp);
	}

	// 删除指定图片
	private void DeletePicture(final int position) {
		// Deletion waits for confirmation; once confirmed, a mode 1 request goes to the server,
		// and only when its handler fires are the local database row and the list entry at the
		// captured position removed and the grid refreshed.
		final HashMap<String, Object> tmp = img_url.get(position);
		// 图片链接
		final String pic_url = tmp.get("pic_url").toString();
		// 用户号
		final String userNumber = tmp.get("fromNumber").toString();

		final DeleteConfirmDialog deleteConfirmDialog = new DeleteConfirmDialog(
				mContext, "删除该照片？");
		DeleteListener listener = new DeleteListener() {

			@Override
			public void deleteUser() {
				Handler myHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// 更新数据库，使之同步
						NetworkPhotoBase networkPhotoBase = new NetworkPhotoBase(
								mContext);
						networkPhotoBase.deletePic(pic_url);
						img_url.remove(position);
						notifyDataSetChanged();
					}
				};
				// 请求服务器删除，完成后在本地移除
				new DeletePictureOrDownload(machineId, userNumber, pic_url, 1,
						myHandler).start();
				// The dialog closes as soon as the request starts, before the server replies.
				deleteConfirmDialog.hidDialog();
				Log.e("delete_info", machineId + " " + userNumber + "  "
						+ pic_url);
			}

		};
		deleteConfirmDialog.setDialogListener(listener);
		deleteConfirmDialog.showDialog();
	}

}
