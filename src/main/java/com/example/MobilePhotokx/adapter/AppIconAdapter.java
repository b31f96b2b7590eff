/*
 * Supplies a grid of share-target icons and names from the Global arrays, one cell per entry in
 * Global.AppIcons. For positions 0 and 1 it asks wxApi whether its app is installed, and for
 * position 2 it asks mWeiboShareAPI. When the answer is no, the cell shows the matching entry of
 * Global.AppIconsDisable instead. Both API handles are built once in the constructor and reused
 * for every cell.
 */
package com.example.MobilePhotokx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.Global;
import com.example.MobilePhotokx.contants.WeiBoContants;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppIconAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private IWeiboShareAPI mWeiboShareAPI;
	private IWXAPI wxApi;

	public AppIconAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		wxApi = WXAPIFactory.createWXAPI(context, AppConstants.WX_APP_ID, true);
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(context,
				WeiBoContants.APP_KEY);
	}

	@Override
	public int getCount() {
		// Global.AppIconsDisable and Global.AppName are indexed with the same positions, so each
		// must be at least this long.
		return Global.AppIcons.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.gridview_square, null);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.app_imgView);
			holder.textView = (TextView) convertView
					.findViewById(R.id.app_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Positions other than 0, 1 and 2 keep this default and always show the enabled icon.
		boolean is_installed = true;

		if (position == 2) {
			is_installed = mWeiboShareAPI.isWeiboAppInstalled() ? true : false;
		}

		if (position == 0 || position == 1) {
			is_installed = wxApi.isWXAppInstalled() ? true : false;
		}

		holder.imageView
				.setImageResource(is_installed ? Global.AppIcons[position]
						: Global.AppIconsDisable[position]);

		holder.textView.setText(Global.AppName[position]);

		return convertView;
	}

	class ViewHolder {
		ImageView imageView;
		TextView textView;

	}

}
