/*
 * Shows a preview of one photo whose file path and source arrive as intent extras, and lets the
 * user pick another or pass the chosen one on. Shortly after onCreate, loadingPicture decodes a
 * downsampled bitmap, rotates it by the EXIF orientation from GetEXIF, and shows it; any failure
 * falls back to a coarser decode without rotation. A gesture on the preview reopens the gallery
 * picker or the camera, depending on source, and onActivityResult turns the returned URI into
 * pic_path and redraws the preview the same way. The confirm button hands pic_path and source to
 * ListActivity and closes this screen.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.example.MobilePhotokx.tools.Logger;
import com.example.MobilePhotokx.tools.MyOnGestureListener;
import com.example.MobilePhotokx.webtool.GetEXIF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class DisplayPhotoActivity extends Activity implements View.OnClickListener{
	private ImageView imageView;
	private Button btn_confirm;
	private Button btn_back;	
	private GestureDetector gestureDetector;
	/**
	 * Value 1 means the gallery; any other value makes the gesture handler open the camera
	 * instead.
	 */
	private int source = 1;
	/**
	 * onActivityResult does not check the request code, so gallery and camera results take the
	 * same path.
	 */
	private int PIC_REQUEST = 1;
	private int TAKE_REQUEST = 3;
	private String pic_path;
	/**
	 * EXIF map from GetEXIF; only its "orientation" entry is read here.
	 */
	private HashMap<String, Object> pic_info;			
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_layout);	
		
		Bundle extraBundle = getIntent().getExtras();
		// No extras or an empty bundle leaves pic_path null and source at 1.
		if(extraBundle != null && !extraBundle.isEmpty())
		{
            pic_path = extraBundle.getString("pic_path");
            source = extraBundle.getInt("source");
		}	

		// Runs on the main thread when MyOnGestureListener posts a message to it; it relaunches
		// the picker that matches source.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if(source == 1)
				{
					Intent pic_intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(pic_intent, PIC_REQUEST);
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}
				else
				{					
		    		Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(takePicture, TAKE_REQUEST);
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);	
				}	
			}
		};
		gestureDetector = new GestureDetector(this, new MyOnGestureListener(handler));		
				
		btn_confirm = (Button)findViewById(R.id.button_confirm);
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_confirm.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		if (source == 1)
		{
			btn_back.setText("重选");
		}
		else
		{
			btn_back.setText("重选");
		}
		
		imageView = (ImageView)findViewById(R.id.img_preview);		
		// Returning true consumes every touch, including the initial down event, so the gesture
		// detector sees each whole gesture.
		imageView.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});
		
		Runnable todo_loading = new Runnable() {
		public void run() {
				loadingPicture();
			}
		};
		
		// The load is posted to the main looper, so it runs only after onCreate has returned and
		// the layout is in place.
		new Handler().postDelayed(todo_loading, 50);
	}	
	
    private void loadingPicture(){
    	BitmapFactory.Options options=new BitmapFactory.Options();
    	Bitmap bitmap;
        try {        	        	
        	//add exif information
        	options.inSampleSize = 2;
    		// readBitMap uses its own options, starting at a sample size of 2, and retries with
    		// larger sizes when it runs out of memory.
    		bitmap = readBitMap(pic_path);	
    		GetEXIF getexif = new GetEXIF(this);
        	// A missing "orientation" key or a non-numeric value throws, which sends control to
        	// the fallback below.
        	pic_info = getexif.getEXIF(pic_path,0L);     	      	
        	String angel = pic_info.get("orientation").toString();
        	int index = Integer.valueOf(angel);
        	if (index > 0) {     
        		// The orientation value is taken as a count of quarter turns: 1 rotates by 90
        		// degrees, 3 by 270 degrees.
        		int angles = index * 90;
         		int w = bitmap.getWidth();
         		int h = bitmap.getHeight();
         		Matrix mtx = new Matrix();
         		mtx.postRotate(angles);
         		// Passing the rotation matrix to createBitmap also swaps width and height for 90-
         		// and 270-degree turns; filtering is on.
         		bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
         	} 
	        imageView.setImageBitmap(bitmap);
        }
        catch (Exception e)
    	{
        	Logger.e("loading","failure");      	
        	// Fallback decode at a quarter of the width and height, with no rotation; it also
        	// covers a null bitmap from readBitMap.
        	options.inSampleSize=4;
	        bitmap= BitmapFactory.decodeFile(pic_path,options);  	       	
	        imageView.setImageBitmap(bitmap);     		       		        	
    	}        
        catch (OutOfMemoryError e)
    	{    		
        	options.inSampleSize=4;
	        bitmap= BitmapFactory.decodeFile(pic_path,options);  
	        imageView.setImageBitmap(bitmap);     	
    	} 
    }
	
    /**
     * Decodes at half size in RGB_565, which uses 2 bytes per pixel instead of the 4 used by
     * ARGB_8888. Each OutOfMemoryError raises the sample size by 2, so attempts run at 2, 4, 6 and
     * 8. If all four fail, or the file is missing, it returns null.
     */
    public static Bitmap readBitMap(String thumb_path) {
        Bitmap bmp = null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565; 
        opt.inSampleSize=2;
        // on out-of-memory retry with a larger sample size, at most four attempts
        for (int i=0;i<4;i++)
        {
            File file = new File(thumb_path);                        
            try (FileInputStream stream = new FileInputStream(file)) {
                    bmp = BitmapFactory.decodeStream(stream, null, opt);
                    break;
            } catch (FileNotFoundException e) {
                    return null;
            } catch (IOException e) {
                    // only closing failed; the decoded bitmap is kept
                    break;
            } catch (OutOfMemoryError e){
                    opt.inSampleSize+=2;
            }
        }

        return bmp;
    }

    @Override
	public void onClick(View v) {
		Intent pic_intent;
		switch(v.getId())
		{
		case R.id.button_confirm:
			
			// The path is passed under "pic_path" and the source under "pic_source"; this screen
			// then finishes.
			Intent intent = new Intent(this, ListActivity.class);
			intent.putExtra("pic_path", pic_path);
			intent.putExtra("pic_source", source);
			intent.putExtra("multi_select", false);
			startActivityForResult(intent, 0);		
            finish();
			break;
		case R.id.btn_back:
			// The back button always reopens the gallery picker, whatever the source.
			pic_intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(pic_intent, PIC_REQUEST);
			break;
		}
		
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data); 
        
        // Cancelled results, and results with no intent, leave the current preview untouched.
        if(resultCode == RESULT_OK)
        {
	        if(data != null)
			{
				Uri selectedImage = data.getData();
				String[] filePathColumn = {MediaStore.Images.Media.DATA};				
				// A camera result without a URI: the shot is the newest image in the store.
				Cursor cursor = selectedImage == null ? null : this.getContentResolver().query(
						selectedImage, filePathColumn, null, null, null);
				
				// Without a cursor the URI path itself is used as the file path. Otherwise the
				// DATA column of the first row is used; with no such row or column the preview
				// stays as it is.
				if (selectedImage == null)
					pic_path = getLatestImage();
				else if (cursor == null)
					pic_path = selectedImage.getPath();
				else 
				{
					boolean has_row = cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String path = has_row && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
					cursor.close();					 
					if (path == null)
						return;
					pic_path = path;
				}
					
		        // Decodes the file directly with BitmapFactory at half size, without readBitMap's
		        // retries, and then applies the same EXIF rotation as loadingPicture.
		        BitmapFactory.Options options=new BitmapFactory.Options();
		    	Bitmap bitmap;
		        try {
		        	options.inSampleSize = 2;
			        bitmap = BitmapFactory.decodeFile(pic_path, options);	
			    	GetEXIF getexif = new GetEXIF(this);
		        	pic_info = getexif.getEXIF(pic_path,0L);
		        	String angel = pic_info.get("orientation").toString();
		        	int index = Integer.valueOf(angel);
		        	if (index > 0) {     
		        		int angles = index * 90;
		         		int w = bitmap.getWidth();
		         		int h = bitmap.getHeight();
		         		Matrix mtx = new Matrix();
		         		mtx.postRotate(angles);
		         		bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
		         	} 		        
			        imageView.setImageBitmap(bitmap);			    
		        }
                catch (Exception e)
            	{   
                	Logger.e("loading","failure");
                	// Any exception, including a failed EXIF lookup, falls back to a quarter-size
                	// decode without rotation.
                	options.inSampleSize=4;
	    	        bitmap= BitmapFactory.decodeFile(pic_path,options);  	        
	    	        imageView.setImageBitmap(bitmap);     	
            	} 
			}
        } 
    }
	
	/**
	 * Sorting by _ID descending puts the most recently inserted image first, and that row's DATA
	 * path is returned; an empty store gives null.
	 */
	protected String getLatestImage() {   
        final String[] IMAGE_PROJECTION = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };   
        String result = null;   
        Cursor cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION,   
                null, null, MediaStore.Images.Media._ID + " desc");   
        if (cursor != null && cursor.getCount() > 0) {   
            cursor.moveToFirst();   
            cursor.moveToFirst();
            if(!cursor.isAfterLast()){   
                int dataIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);   
                result = cursor.getString(dataIdx);            
            }   
        }   
        return result;   
    } 

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// Only the first press of Back finishes the activity; repeats and all other keys return
		// false and are not passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			flag = true;
		} else
			flag = false;
		return flag;
	}
	
}
