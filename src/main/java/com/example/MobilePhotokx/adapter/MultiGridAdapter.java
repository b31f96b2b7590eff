/*
 * Shows one folder's images (pList, id/thumb/path maps) in a GridView and marks those found in
 * selectList. getView resolves each thumbnail path lazily, writes it back into the item map, and
 * displays it through Universal Image Loader; with no thumbnail file it falls back to
 * ImageGridLoader's cache or a loading placeholder. As scroll listener, onScroll records the
 * visible range, which onScrollStateChanged reads: on idle, showImage loads those positions
 * through ImageGridLoader, and any other scroll state cancels its tasks.
 */
package com.example.MobilePhotokx.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.example.MobilePhotokx.ImageGridLoader;
import com.example.MobilePhotokx.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class MultiGridAdapter extends BaseAdapter implements AbsListView.OnScrollListener{
	private Context mContext;
	private LayoutInflater mInflater;
	@SuppressWarnings("deprecation")
	private ArrayList<Object> pList = new ArrayList<Object>();
	private ArrayList<Object> selectList = new ArrayList<Object>();
	/**
	 * Captured from pList.size() at construction; showImage clamps to it while getCount reads
	 * pList live.
	 */
	private int count=0;
	private GridView gridView;
	private ImageView imgView;
	/**
	 * Views are held weakly by id string so the map does not keep recycled rows alive.
	 */
	private HashMap<String, WeakReference<ImageView>> imageViews = new HashMap<String, WeakReference<ImageView>>();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageGridLoader imageGridLoader;
	private boolean is_first=true;
	private int mFirstVisibleItem = 0;
	/**
	 * First visible position from the previous onScroll call, compared against the new one.
	 */
	private int mLastFirstItems = 0;
	private int mVisibleItemCount = 0;
	private LruCache<String, Bitmap> mMemoryCache;
	private DisplayImageOptions options;
    @SuppressWarnings("deprecation")
	public MultiGridAdapter(Context context,ArrayList<Object> pList,ArrayList<Object> sList,GridView gridView){
		mContext = context;
		this.gridView=gridView;
		mInflater=LayoutInflater.from(mContext);
		this.pList=pList;
		// Held by reference, so the caller's later changes to the list show up on the next bind.
		this.selectList=sList;
		count=pList.size();
		imageGridLoader=new ImageGridLoader(mContext);
		options=new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.loading)
				.showImageForEmptyUri(R.drawable.loading)
				.showImageOnFail(R.drawable.fail_loading)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}
    /**
     * Takes effect for rows bound after the swap.
     */
    public void updateSelectList(ArrayList<Object> list){
    	selectList=list;
    	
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
		return 0;
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		// Idle loads the last recorded range; touch scrolling and flings cancel pending loads
		// instead.
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
            showImage(mFirstVisibleItem, mVisibleItemCount);
        }else{
        	Log.e("cancel","pic");
        	cancelTask();
        }

	}
	public void cancelTask(){
		imageGridLoader.cancelTask();
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
        mVisibleItemCount = visibleItemCount;
		// Loads at the top or when the first visible item has not moved: 0 loads, 4 then 4 loads,
		// 4 then 8 only records 8.
		if (mFirstVisibleItem == 0 || mFirstVisibleItem == mLastFirstItems) {
			showImage(mFirstVisibleItem, mVisibleItemCount);
       }
       mLastFirstItems = mFirstVisibleItem;
	}
	/**
     * 显示Item项中的图片，如果图片已下载，就直接设置它。否则，开启线程下载图片并回调显示。
     * 
     * @param firstVisibleItem
     * @param visibleItemCount
     */
    private void showImage(int firstVisibleItem, int visibleItemCount) {
        int start = firstVisibleItem;
        // With first 12, 9 visible and count 18, end 21 is clamped to 18, so positions 12 to 17
        // load.
        int end = firstVisibleItem + visibleItemCount;
        if (end > count)
            end = count;
        for (int i = start; i < end; i++) {
        	 String id=((HashMap<String, String>) pList.get(i)).get("id");
        	 final int pic_id=Integer.parseInt(id);
        	 // Matches the tag getView sets, which is the id as a string.
        	 imgView = (ImageView) gridView.findViewWithTag(""+pic_id);
        	 if(imgView==null){
        		 try {
                 	// Falls back to the child at index i; any exception from the lookup is
                 	// ignored.
                 	imgView=(ImageView) gridView.getChildAt(i).findViewById(R.id.imgView);
				} catch (Exception e) {
				} 
        	 }
        	 if(imageGridLoader==null){
        		 imageGridLoader=new ImageGridLoader(mContext);
        	 }
        	 // The listener sets the view chosen in this iteration, not the imgView field, which
        	 // later iterations have moved on by the time the load finishes.
        	 final ImageView itemView = imgView;
        	 Bitmap bitmap = imageGridLoader.downloadImage(pic_id,
         			new ImageGridLoader.onImageLoaderListener() {
						
						@Override
						public void onImageLoader(Bitmap bitmap, int pID) {
							
							if (itemView != null && bitmap!=null) {
							
								itemView.setImageBitmap(bitmap);
                                    }
                                  }
                              });

                      // A bitmap returned at once is shown now; otherwise the loading drawable
                      // stays until the listener sets the loaded one.
                      if (bitmap != null) {
                        	imgView.setImageBitmap(bitmap);
                      } else {
                        	imgView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.loading));
                      }
             }
      }
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder viewHolder=null;
		
		if(null==convertView){
			viewHolder=new ViewHolder();
			convertView=mInflater.inflate(R.layout.multi_grid, null);
			viewHolder.imageView=(ImageView) convertView.findViewById(R.id.imgView);
			viewHolder.tagView=(ImageView) convertView.findViewById(R.id.select_img);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder) convertView.getTag();
		}
		HashMap<String, String> item=((HashMap<String, String>) pList.get(position));
		String id=item.get("id");
		String path = item.get("path");
		String thumb_path=item.get("thumb");
		int pic_id=Integer.parseInt(id);
		
		// Tags the view with the id so showImage can find it with findViewWithTag.
		viewHolder.imageView.setTag(""+id);
		// An empty thumb means not yet looked up; the result, path or null, is written back, so a
		// null is not looked up again: the next bind sees null, not "", and takes the cache
		// branch.
		if("".equals(thumb_path)){
			thumb_path=getThumbPath(mContext,pic_id);
			item.put("thumb", thumb_path);
			pList.set(position, item);
		}
		if(null!=thumb_path){
			imageLoader.displayImage("file://"+thumb_path, viewHolder.imageView,options);
		}else{//没有缩略图时从缓存中取图片
			Bitmap bitmap=imageGridLoader.showCahceBitmapInGrid(pic_id);
			if(bitmap!=null){
				viewHolder.imageView.setImageBitmap(bitmap);
			}
			else {
				viewHolder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.loading));
			}
			imageViews.put(""+pic_id, new WeakReference<ImageView>(viewHolder.imageView));
		}	
		// HashMap equality compares entries, so a map with the same id, thumb and path counts as
		// selected even if it is another instance.
		if(selectList.contains(item)){
			viewHolder.tagView.setVisibility(View.VISIBLE);
		}else{
			viewHolder.tagView.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
	/**
	 * Returns the thumbnail file path for image id only if that file exists; with no row thumbnail
	 * stays null, new File(null) throws NullPointerException, and the catch returns null.
	 */
	public static String getThumbPath(Context mContext,int id) {
		Uri uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
		String[] projection = { MediaStore.Images.Thumbnails.DATA };
		String selection = MediaStore.Images.Thumbnails.IMAGE_ID + " = ? ";
		String[] selectionArgs = { String.valueOf(id) };

		Cursor cursor = query(mContext, uri, projection, selection, selectionArgs);
		String thumbnail = null;
		if (cursor.moveToFirst()) {
			int idxData = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
			thumbnail = cursor.getString(idxData);
		}

		cursor.close();
		try {
			File tmp_file = new File(thumbnail);
			if (tmp_file.exists()) {
				tmp_file = null;
				return thumbnail;
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Runs the query with no sort order and returns the resolver's cursor.
	 */
	private static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null);
		return cursor;
	}
	class ViewHolder{
		ImageView imageView;
		/**
		 * Selection mark, shown VISIBLE or INVISIBLE by getView.
		 */
		ImageView tagView;
	}

}
