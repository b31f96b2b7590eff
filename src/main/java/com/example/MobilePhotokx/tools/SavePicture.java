/*
 * Saves a bitmap as a quality-100 JPEG in a fixed folder under external storage, keeps the source
 * file's name, and returns the path where the image can be found.
 */
package com.example.MobilePhotokx.tools;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class SavePicture {
	private String ex_path = Environment.getExternalStorageDirectory().getPath();
	public String saveBitmap(Bitmap bitmap,String source_path){
		
		File file = new File(source_path);
        String picName = file.getName();
        // e.g. the source "/x/IMG_1.jpg" maps to this folder plus "IMG_1.jpg", overwriting any
        // earlier file with that name.
        String new_path = ex_path+"/MySharePhoto/PhotoKX_filter/"+picName;
         Log.e("save_path", new_path);
		File newFile = new File(new_path);
		if(!newFile.getParentFile().exists()){
			newFile.getParentFile().mkdirs();
		}
		FileOutputStream fout;
		try {
			fout = new FileOutputStream(newFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
		} catch (FileNotFoundException e) {  
			e.printStackTrace();
			// If the file cannot be opened, the original source path is returned instead.
			new_path = source_path;
		}  
		return new_path;
	}

}
