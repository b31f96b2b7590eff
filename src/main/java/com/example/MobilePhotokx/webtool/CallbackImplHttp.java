/*
 * Shows each image delivered by AsyncHttpImagesLoader in one ImageSwitcher, using only the
 * URL-based callback variant.
 */
package com.example.MobilePhotokx.webtool;

import android.graphics.drawable.Drawable;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

public class CallbackImplHttp implements AsyncHttpImagesLoader.ImageHttpCallback 
{
	private ImageSwitcher imageView;
	public CallbackImplHttp(ImageSwitcher imageView )
	{
		this.imageView=imageView;	
	}

	/**
	 * Ignores imageUrl and reload, and passes a null drawable from a failed download straight to
	 * the switcher.
	 */
	@Override
	public void imageLoaded(Drawable imageDrawable, String imageUrl,boolean reload) 
	{
        //回调方法，异步加载线程获得图片后通知UI线程显示图片
    	imageView.setImageDrawable(imageDrawable);
    	}

	@Override
	public void imageLoaded(Drawable imageDrawable, ImageView img,
			String imageUrl,boolean reload) {
		
	}
	}
