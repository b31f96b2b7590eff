package com.example.MobilePhotokx.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.example.MobilePhotokx.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Grid of the photos chosen for a multi send. Each item is a HashMap<String,String> with keys id,
 * path, thumb and, after an edit, rotate. The thumbnail is shown when there is one; rotated items
 * and items without a thumbnail show the file at path.
 */
public class MultiPreviewAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<Object> pList = new ArrayList<Object>();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	public MultiPreviewAdapter(Context context, ArrayList<Object> pList) {
		mInflater = LayoutInflater.from(context);
		this.pList = pList;
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.loading)
				.showImageForEmptyUri(R.drawable.loading)
				.showImageOnFail(R.drawable.fail_loading)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	/**
	 * Keeps the caller's list by reference; call notifyDataSetChanged afterwards.
	 */
	public void setData(ArrayList<Object> list) {
		this.pList = list;
	}

	@Override
	public int getCount() {
		return pList.size();
	}

	@Override
	public Object getItem(int position) {
		return pList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder viewHolder = null;
		if (null == convertView) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.preview_layout, null);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imgView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, String> item = (HashMap<String, String>) pList.get(position);
		String path = item.get("path");
		String thumb_path = item.get("thumb");
		String show_path;
		if (item.get("rotate") != null || thumb_path == null || "".equals(thumb_path)) {
			show_path = path;
		} else {
			show_path = thumb_path;
		}
		imageLoader.displayImage("file://" + show_path, viewHolder.imageView, options);
		return convertView;
	}

	class ViewHolder {
		ImageView imageView;
	}
}
