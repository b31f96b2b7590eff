package com.example.MobilePhotokx;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads MediaStore thumbnails (MINI_KIND, RGB_565) for the multi-select grid by image id. Loaded
 * bitmaps are kept in a memory cache; misses are decoded on a small thread pool and delivered to
 * the listener on the UI thread.
 */
public class ImageGridLoader {

	public interface onImageLoaderListener {
		void onImageLoader(Bitmap bitmap, int pID);
	}

	private Context mContext;
	private LruCache<String, Bitmap> mMemoryCache;
	private ExecutorService mImageThreadPool;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageGridLoader(Context context) {
		mContext = context;
		// An eighth of the heap, counted in bytes.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	private synchronized ExecutorService getThreadPool() {
		if (mImageThreadPool == null) {
			mImageThreadPool = Executors.newFixedThreadPool(2);
		}
		return mImageThreadPool;
	}

	/**
	 * Returns the cached thumbnail at once, or null after queueing a load whose result goes to
	 * listener on the UI thread (the bitmap may be null when MediaStore has none).
	 */
	public Bitmap downloadImage(final int picId, final onImageLoaderListener listener) {
		Bitmap bitmap = showCahceBitmapInGrid(picId);
		if (bitmap != null) {
			return bitmap;
		}
		getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = GetThumbBitmap(picId);
				if (bmp != null) {
					mMemoryCache.put("" + picId, bmp);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onImageLoader(bmp, picId);
					}
				});
			}
		});
		return null;
	}

	public Bitmap showCahceBitmapInGrid(int picId) {
		return mMemoryCache.get("" + picId);
	}

	/**
	 * Drops the loads still queued or running; a later downloadImage starts a new pool.
	 */
	public synchronized void cancelTask() {
		if (mImageThreadPool != null) {
			mImageThreadPool.shutdownNow();
			mImageThreadPool = null;
		}
	}

	private Bitmap GetThumbBitmap(int id) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		ContentResolver cr = mContext.getContentResolver();
		return MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, options);
	}
}
