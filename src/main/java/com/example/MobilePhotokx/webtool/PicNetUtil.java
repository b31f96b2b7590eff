/*
 * Reads an image file, rotates it by the quarter turns the orientation code asks for, compresses
 * it as JPEG at quality 100 and returns the bytes as Base64 text. Both bitmaps are recycled in
 * finally, whatever the outcome.
 */
package com.example.MobilePhotokx.webtool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 把要上传的图片转成字符串（JPEG 的 Base64）
 */
public class PicNetUtil {

	/**
	 * The picture is turned upright here, since the server is always told Orientation 0.
	 *
	 * @param path 图片路径
	 * @param orientation GetEXIF 的方向："0" 不转，"1" 90度，"2" 180度，"3" 270度
	 * @return Base64 string, or null when the picture cannot be decoded or encoded (e.g. too big
	 *         for memory)
	 */
	public String bitmapToString(String path, String orientation) {
		String result = null;
		Bitmap raw_bmp = null;
		Bitmap re_bmp = null;
		File fromFile = new File(path);
		// A path that is missing, is a directory or cannot be read returns null before any
		// decoding.
		if (!fromFile.isFile() || !fromFile.canRead()) {
			return null;
		}
		try {
			// Decoded at full size, with no sampling.
			raw_bmp = BitmapFactory.decodeFile(path);
			if (raw_bmp == null) {
				return null;
			}
			Matrix m = null;
			// Integer.valueOf throws NumberFormatException on null or non-numeric text, and the
			// catch below turns that into null. Any other number falls to default and keeps the
			// picture as it is.
			switch (Integer.valueOf(orientation).intValue()) {
			case 1:
				 //旋转90
				m = new Matrix();
				m.postRotate(90);
				// A turn of 90 or 270 swaps the sides, so a 4000x3000 picture comes out 3000x4000.
				re_bmp = Bitmap.createBitmap(raw_bmp, 0, 0, raw_bmp.getWidth(), raw_bmp.getHeight(), m, true);
				break;
			case 2:
				 //旋转180
				m = new Matrix();
				m.postRotate(180);
				re_bmp = Bitmap.createBitmap(raw_bmp, 0, 0, raw_bmp.getWidth(), raw_bmp.getHeight(), m, true);
				break;
			case 3:
				 //旋转270
				m = new Matrix();
				m.postRotate(270);
				re_bmp = Bitmap.createBitmap(raw_bmp, 0, 0, raw_bmp.getWidth(), raw_bmp.getHeight(), m, true);
				break;
			default:
				re_bmp = raw_bmp;
				break;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (re_bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
				// Base64.DEFAULT inserts line breaks into the output.
				result = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
			}
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		} catch (OutOfMemoryError e) {
			// 图片尺寸太大
			result = null;
		} finally {
			// In the default case re_bmp is raw_bmp, so this check keeps the same bitmap from
			// being recycled twice.
			if (re_bmp != null && re_bmp != raw_bmp) {
				re_bmp.recycle();
			}
			if (raw_bmp != null) {
				raw_bmp.recycle();
			}
		}
		return result;
	}
}
