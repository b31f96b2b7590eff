/*
 * Reads an image file's EXIF tags with Android's ExifInterface and gathers them as strings in a
 * HashMap under fixed keys such as create_time, exposure, camera and orientation. The capture time
 * is normalized to epoch milliseconds in text form, and several free-text values are cut to 30
 * characters. Helpers convert comma-separated rational GPS text to decimal degrees and turn an
 * epoch time into a weekday label. Calls share no state beyond the context passed to the
 * constructor.
 */
package com.example.MobilePhotokx.webtool;

import android.content.Context;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class GetEXIF {
	private Context mcontext;
	public GetEXIF(Context context)
	{
		mcontext = context;
	}
	/**
	 * Builds the map for the file at stringpath; takeTime is a fallback capture time in epoch
	 * milliseconds, with 0 meaning none is known. Most tag values are stored as getAttribute
	 * returns them, so an absent tag maps to null.
	 */
	public HashMap<String,Object> getEXIF(String stringpath,long takeTime)
	{
		HashMap<String, Object> exif_list = new HashMap<String, Object>();
		String exposure_time=null,aperture_size,iso=null,
		camera=null,orientation=null,focal_length=null,
		latitude=null,longtitude=null,create_time=null,pic_name=null,pic_path=null,width = null,height = null;
		File file = new File(stringpath);
		pic_name = file.getName();
		pic_path = stringpath;
		// Name and path go in first so they are present even when the EXIF data cannot be read.
		exif_list.put("pic_name", pic_name);
		exif_list.put("pic_path",pic_path);
		ExifInterface exif = null;
		try 
		{
			exif = new ExifInterface(stringpath);
		} 
		catch (IOException e) 
		{
			Log.i("getEXIF", "faill");
		}		
		// When the file could not be opened for EXIF, the map holds only pic_name and pic_path.
		if(exif!=null)
		{
			create_time = exif.getAttribute(ExifInterface.TAG_DATETIME);
			String take_time;
			// Without an EXIF date the caller's takeTime is used, or the file's modification time
			// when takeTime is 0.
			if(create_time==null){
				if(takeTime == 0){
					long last_modify = file.lastModified();	
					take_time = String.valueOf(last_modify);	
				}else{
					take_time = String.valueOf(takeTime );
					try{
						SimpleDateFormat sformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						// Formatting and reparsing at second precision drops the milliseconds, so
						// 1000123456789 becomes 1000123456000; any failure falls back to the
						// file's modification time.
						take_time =String.valueOf(sformat.parse(sformat.format(takeTime)).getTime());
					}catch(Exception e){
						take_time = String.valueOf(file.lastModified());
					}	
					
					if(take_time.length()>30){
						take_time = String.valueOf(file.lastModified());
					}
				}
			}else{
				take_time = create_time;
				try {
					// EXIF dates use colons in the date part and are parsed in the device's
					// default time zone; unparseable text falls back to the modification time.
					SimpleDateFormat sformat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
					take_time =String.valueOf(sformat.parse(take_time).getTime());	
					Log.e("take_time", take_time);
				} catch (ParseException e) {
					 take_time = String.valueOf(file.lastModified());
					 e.printStackTrace();
				}
				if(take_time.length()>30){
					 take_time = String.valueOf(file.lastModified());
				}	
			}
			exif_list.put("create_time",take_time);
			
			focal_length = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
			exif_list.put("focal_length", focal_length);
			
			exposure_time = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
			String temp = exposure_time+"";
			// Appending "" turns a null tag into the text null, so this test skips a missing
			// exposure.
			if(!temp.equals("null")){
				try{
					double tv = Double.parseDouble(exposure_time);
					// Fractions of a second become a reciprocal label: 0.125 gives tv 8 and the
					// text 1/8, with the cast truncating rather than rounding; values of 1 or more
					// keep the raw tag text.
					if(tv<1){
						tv = 1.0/tv;
						exposure_time = "1/"+(int)tv;
					}		
					if(exposure_time.length()>30){
						exposure_time = exposure_time.substring(0, 30);
					}
				}catch(Exception e){
					// Non-numeric exposure text is logged and stored unchanged.
					Log.e("exposure", exposure_time);
				}						
			}
			exif_list.put("exposure", exposure_time);
			
			aperture_size = exif.getAttribute(ExifInterface.TAG_APERTURE);
			if(aperture_size!=null){
				if(aperture_size.length()>30){
					aperture_size = aperture_size.substring(0,30);			
				}
			}
			exif_list.put("aperture", aperture_size);
			
			iso = exif.getAttribute(ExifInterface.TAG_ISO);
			if(iso!=null){
				if(iso.length()>30){
					iso = iso.substring(0,30);					
				}
			}
			exif_list.put("iso", iso);
			
	        exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE);
	        String make = exif.getAttribute(ExifInterface.TAG_MAKE);
	        String model = exif.getAttribute(ExifInterface.TAG_MODEL);
	        // If either tag is absent, concatenation writes the word null in its place before the
	        // result is cut to 30 characters.
	        camera = make+" "+model;
	        if(camera.length()>30 ){
	        	camera = camera.substring(0, 30);	
	        }
	        exif_list.put("camera", camera);
	        
	        int orien=exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	        // rotation in quarter turns: 90 -> "1", 180 -> "2", 270 -> "3"
			switch (orien) 
			{	
			case ExifInterface.ORIENTATION_ROTATE_90:
				 orientation = "1";
				 break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				 orientation = "2";
				 break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				orientation = "3";
				 break;
			// Every other value, including mirrored and undefined orientations, maps to 0.
			default:
				 orientation = "0";
				 break;
			}	        
	        exif_list.put("orientation", orientation);
	        
	        width = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
	        exif_list.put("width", width);
	        height = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
	        exif_list.put("height", height);
	        
	        // Latitude and longitude are stored as the raw comma-separated rational text, the form
	        // getDecTitude parses.
	        latitude =  exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
	        exif_list.put("latitude", latitude);
	        
	        longtitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);	
		    exif_list.put("longtitude", longtitude);
		}
		return exif_list;
	}


	/**
	 * Converts degrees, minutes and seconds given as three comma-separated rationals to decimal
	 * degrees: 40/1,26/1,4614/100 gives 40 + 26/60 + 46.14/3600, about 40.44615. Text with fewer
	 * than two commas returns 0.0.
	 */
	private double getDecTitude(String tmp)
	{
		double location = 0.0;
		try{
			String deg,min,sec;
			deg = tmp.substring(0, tmp.indexOf(","));
			min = tmp.substring(tmp.indexOf(",")+1, tmp.lastIndexOf(","));
			sec = tmp.substring(tmp.lastIndexOf(",")+1, tmp.length());
			location = this.FractoDouble(deg)+FractoDouble(min)/60+FractoDouble(sec)/3600;
		}catch(Exception e){
			
		}
		return location;
	}
	
	/**
	 * Divides the numerator by the denominator of a text fraction, so 4614/100 gives 46.14; text
	 * without a slash or with non-numeric parts yields 0.0.
	 */
	private double FractoDouble(String frac)
	{
		double d = 0.0;
		try{
			String fenzi,fenmu;
			fenzi = frac.substring(0, frac.indexOf("/"));
			fenmu = frac.substring(frac.indexOf("/")+1, frac.length());
			d = Double.parseDouble(fenzi)/Double.parseDouble(fenmu);
		}catch(Exception e){
			
		}
		return d;
	}
	
	/**
	 * Formatting to a yyyy-MM-dd day and parsing it back gives local midnight of that day, so the
	 * weekday follows the device's default time zone. The result is one fixed label per weekday.
	 */
	public String getWeek(long time){
		String week = "";
		SimpleDateFormat sformat = new SimpleDateFormat("yyyy-MM-dd");
		String datetime = sformat.format(new Date(time));
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(sformat.parse(datetime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		switch(c.get(Calendar.DAY_OF_WEEK)){
			case Calendar.SUNDAY:
				week = "星期日";
				break;
			case Calendar.MONDAY:
				week = "星期一";
				break;
			case Calendar.TUESDAY:
				week = "星期二";
				break;
			case Calendar.WEDNESDAY:
				week = "星期三";
				break;
			case Calendar.THURSDAY:
				week = "星期四";
				break;
			case Calendar.FRIDAY:
				week = "星期五";
				break;
			case Calendar.SATURDAY:
				week = "星期六";
				break;
		}
		
		return week;
	}
	
	/**
	 * Accepts either epoch milliseconds as text or a string whose first ten characters are a
	 * yyyy-MM-dd day. It then maps that day to the same labels as getWeek(long).
	 */
	private static String getWeek(String d){
		String week = "";
		SimpleDateFormat sformat = new SimpleDateFormat("yyyy-MM-dd");
		String datatime;
		try{
			long data = Long.parseLong(d);
			datatime = sformat.format(new Date(data));
		}catch(Exception e){
			datatime = d.substring(0, 10);
		}
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(sformat.parse(datatime));
		} catch (ParseException e) {
			 e.printStackTrace();
		}
		switch(c.get(Calendar.DAY_OF_WEEK)){
			case Calendar.SUNDAY:
				week = "星期日";
				break;
			case Calendar.MONDAY:
				week = "星期一";
				break;
			case Calendar.TUESDAY:
				week = "星期二";
				break;
			case Calendar.WEDNESDAY:
				week = "星期三";
				break;
			case Calendar.THURSDAY:
				week = "星期四";
				break;
			case Calendar.FRIDAY:
				week = "星期五";
				break;
			case Calendar.SATURDAY:
				week = "星期六";
				break;
		}
		return week;
	}
}
