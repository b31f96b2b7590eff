/*
 * Fetches images over HTTP on worker threads and hands each result back through an
 * ImageHttpCallback on the thread that called loadDrawable. Downloaded drawables are kept in
 * imageCache by URL, behind soft references so memory pressure can reclaim them. loadDrawable
 * answers from the cache at once when it can. Otherwise it returns null and the callback later
 * receives the drawable, which may be null or empty if the download failed. getBitmapFormUrl and
 * loadImageFromInternet do the download and decode at half resolution. clear() empties the cache.
 */
package com.example.MobilePhotokx.webtool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

//异步加载图片类
public class AsyncHttpImagesLoader 
{
    private Bitmap bitmap;
    private int pic_W=518;
    private int pic_H=696;
	private Map<String, SoftReference<Drawable>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
    /**
     * 注意：使用回调接口解决异步问题
     * imageCache是一个线程安全的HashMap（子线程写入），值为SoftReference（软引用），用于缓存已下载的图片。
     * 当一个对象只有软引用的时候，内存空间足够时GC不会回收它，内存空间不足时才会回收这些对象的内存，
     * 以此避免图片导致的OOM。
     */
    public interface ImageHttpCallback //异步加载图片的回调接口
    {
		void imageLoaded(Drawable imageDrawable, String imageUrl,boolean reload);
		void imageLoaded(Drawable imageDrawable, ImageView img, String imageUrl,boolean reload);	
    }
    
    /**
     * Removes cache entries without recycling their bitmaps, then recycles the bitmap field if set
     * and asks the VM for a collection.
     */
    public void clear(){//清除缓存的图片
    	imageCache.clear();
    	if(bitmap!=null&&!bitmap.isRecycled()){
    		try {  
                bitmap.recycle();
                bitmap=null;
            } catch (Exception e) {  
                Log.e("Error", e.getMessage());  
            }  
    	}
    	System.gc();
    	System.runFinalization();
    }
   
    public Drawable loadDrawable(final String imageUrl, final ImageHttpCallback imageCallback, final boolean reload)
    {
        // A cached drawable is returned only when its soft reference still holds it and reload is
        // false. A collected reference or reload=true falls through to a new download.
        if(imageCache.containsKey(imageUrl)){            
            	SoftReference<Drawable> softReference = imageCache.get(imageUrl);
                Drawable cached=softReference.get();
                if(cached!=null){
                	if(!reload)
                		return cached;
                	else{
                		Log.e("relaoding","reloading~~~~");                	
                		softReference.clear(); //释放内存
                	}
                }
        }
        // A Handler made with no arguments binds to the calling thread's Looper, so loadDrawable
        // must be called on a thread that has one, normally the UI thread. The callback then runs
        // there.
        final Handler handler = new Handler() //子线程下载图片，由主线程通过Handler调用回调处理UI
        {
            public void handleMessage(Message message) 
            {
                imageCallback.imageLoaded((Drawable) message.obj, imageUrl,reload);
            }
        };
		new Thread()//下载新图片
		{
		    public void run() 
		    {
		        Drawable drawable = null;
		        try{
		        	drawable=new BitmapDrawable(getBitmapFormUrl(imageUrl));
		        }catch(Exception e){
		        	e.printStackTrace();
		        }	         
		            // Failed downloads are not cached, but the message below is still sent, so the
		            // callback also receives null or bitmap-less drawables.
		            if(drawable!=null&&((BitmapDrawable) drawable).getBitmap()!=null)//下载失败的空图不缓存
		            	imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
		            Message message = handler.obtainMessage(0, drawable);
		            handler.sendMessage(message);
		    }
		    }.start();
		// Null means the image will arrive through the callback, not that the load failed.
		return null;
    }
    
    /**
     * Turns any exception from the download into a null result and always logs the URL.
     */
    private Bitmap getBitmapFormUrl(String url)//从指定的URL获取图片数据
    {
        Bitmap bitmap = null; 
        try {
        	bitmap = loadImageFromInternet(url);
        } catch (Exception e) {  
            e.printStackTrace();  
        }  finally{
        	Log.e("url", url);
        }  
        return bitmap;  
    }  
    
    /**
     * Each call creates its own client and closes it in the finally block. It returns null for a
     * non-200 status, an empty entity, an undecodable body or an I/O error.
     */
    private Bitmap loadImageFromInternet(String url) {
		Bitmap bitmap = null;
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		HttpParams params = client.getParams();
		// Connection timeout in milliseconds; the next line sets the socket buffer size in bytes,
		// not a read timeout.
		HttpConnectionParams.setConnectionTimeout(params, 3000);   
        HttpConnectionParams.setSocketBufferSize(params, 3000);
		HttpGet get = null;
		try {
			get = new HttpGet(url);
			HttpResponse resp = client.execute(get);
            if(resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
            	Log.e("ImageDown","OK");
            }else{              	
            HttpEntity entity = resp.getEntity();            
            InputStream is = null;
            if(entity != null){
            	try {
    				is = entity.getContent();
    				BitmapFactory.Options option = new BitmapFactory.Options(); 
                	// Decodes every second pixel in each direction, so a 1000x800 image becomes
                	// 500x400, a quarter of the memory.
                	option.inSampleSize = 2;
    				bitmap = BitmapFactory.decodeStream(is,null,option);                	
    			} finally {
    				if (is != null) {
    					is.close();
    				}
    				// Releases the entity so the connection is finished before the client is
    				// closed.
    				entity.consumeContent();
    			}
            }
            }
		} catch (ClientProtocolException e) {
			get.abort();
			e.printStackTrace();
		} catch (IOException e) {
			get.abort();
			e.printStackTrace();
		} finally {
			client.close();
		}
		return bitmap;	
    } 
}
