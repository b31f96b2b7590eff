/*
 * Previews one photo from a list item in a dialog, where the user can rotate it, confirm, delete
 * it or cancel. The constructor inflates the layout into a separate inner Dialog, points all four
 * buttons at onClick and decodes the file named by the item's "path" at reduced size. Confirming
 * saves the bitmap through SavePicture only after a rotation, rewrites the item's path, thumb and
 * rotate entries, and reports command 0; delete reports command 1. setListener must be called
 * before either button is pressed, because onClick calls the listener without a null check.
 */
package com.example.MobilePhotokx;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.example.MobilePhotokx.tools.SavePicture;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class PreviewSingleOfMultiDialog extends Dialog implements View.OnClickListener{
	private Context context;
	private Dialog dialog;
	/**
	 * Set by the rotate button and never cleared, so four rotations (a full turn) still cause a
	 * save on confirm.
	 */
	private boolean is_rotate = false;
	private int index;
	private ImageView imageView;
	private ImageButton btn_delete;
	private Button btn_rotate, btn_cancel, btn_sure;
	private HashMap<String, String> item;
	/**
	 * Holds the bitmap on screen and is replaced by each rotation; confirm saves whatever it
	 * holds.
	 */
	private Bitmap previewBmp;
	private PreviewSingleListener listener;

	public PreviewSingleOfMultiDialog (Context context,HashMap<String, String> item,int index) {
		super(context);
		this.context = context;
		this.item = item;
		this.index = index;
		dialog = new Dialog(context, R.style.view_dialog);
		RelativeLayout popView = (RelativeLayout) LayoutInflater.from(context)
				.inflate(R.layout.preview_dialog_layout, null);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(popView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		
		imageView = (ImageView) popView.findViewById(R.id.img_preview);
		btn_rotate = (Button) popView.findViewById(R.id.btn_rotate);
		btn_cancel = (Button) popView.findViewById(R.id.btn_cancel);
		btn_delete = (ImageButton) popView.findViewById(R.id.btn_delete);
		btn_sure = (Button) popView.findViewById(R.id.btn_sure);
		
		btn_sure.setOnClickListener(this);
		btn_delete.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		btn_rotate.setOnClickListener(this);
		
		
		String path = item.get("path");
		loadingPicture(path);
	}
	
	private void loadingPicture(String pic_path){
		previewBmp = readBitMap(pic_path);
		imageView.setImageBitmap(previewBmp);
	}
	
	public void setListener(PreviewSingleListener listener){
		this.listener = listener;
	}
	
	/**
	 * 显示Dialog方法
	 */
	public void OpenDialog() {
		dialog.show();
	}

	/**
	 * 关闭Dialog方法
	 */
	public void CloseDialog() {
		dialog.dismiss();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_delete:
			// The dialog neither edits nor removes the item itself; it only passes it on with
			// command 1.
			listener.updateItem(item,index,1);
			CloseDialog();
			break;
		case R.id.btn_cancel:
			CloseDialog();
			break;
		case R.id.btn_sure:
			if(is_rotate){
				String s_path = item.get("path");
				SavePicture sp = new SavePicture();
				// The path that SavePicture returns replaces both "path" and "thumb", so the list
				// thumbnail then points at the rotated file.
				String new_path = sp.saveBitmap(previewBmp, s_path);
				item.put("path", new_path);
				item.put("thumb", new_path);
				item.put("rotate", "1");
			}
			listener.updateItem(item,index,0);
			CloseDialog();
			break;
		case R.id.btn_rotate:
			is_rotate = true;
			previewBmp = rotatePicture(previewBmp);
			imageView.setImageBitmap(previewBmp);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Decodes at half size in RGB_565. Each OutOfMemoryError raises the sample size by one and
	 * tries again: 2, then 3, 4 and 5. After the fourth failure the loop ends and null is
	 * returned. A missing file returns null at once.
	 */
	public static Bitmap readBitMap(String thumb_path ) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inSampleSize = 2;
		File f;
		Bitmap bmp = null;
		int i = 0;
		// 内存不足时加大采样率重试，最多4次
		while (i < 4) {
			f = new File(thumb_path);
			try (FileInputStream stream = new FileInputStream(f)) {
				bmp = BitmapFactory.decodeStream(stream, null,opt);
			} catch (FileNotFoundException e) {
				return null;
			} catch (IOException e) {
				// only closing failed; the decoded bitmap is kept
			} catch (OutOfMemoryError e) {
				i = i + 1;
				opt.inSampleSize = opt.inSampleSize + 1;
				continue;
			}
			// Reached after a decode or after a failed close, so neither case is retried.
			break;
		}
		return bmp;
	}
	
	/**
	 * Turns the bitmap 90 degrees per call. If memory runs out it returns the input unchanged, but
	 * is_rotate has already been set.
	 */
	private Bitmap rotatePicture(Bitmap bitmap){
		Bitmap rotatedBitmap = null;
		try{
			int w = bitmap.getWidth();
	        int h = bitmap.getHeight();
	        int degrees = 90;
	        Matrix matrix = new Matrix(); 
	        matrix.postRotate(degrees);
	        // Width and height swap, so an 800x600 bitmap comes back as 600x800. The true argument
	        // smooths the resampled pixels.
	        rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix,true);
	        return rotatedBitmap;
		}catch(OutOfMemoryError e){
			return bitmap;
		}
	}

}
