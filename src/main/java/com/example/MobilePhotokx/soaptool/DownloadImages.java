/*
 * Downloads photos described by maps into MySharePhoto/<userName>/ on external storage and
 * registers each one in the MediaStore images table. CollectImage starts one thread per call. That
 * thread reads pic_url, pic_name and take_time from the map, calls GetImgFromUrl and writes the
 * saved path back under source_path. It then inserts a MediaStore row and posts "success" 1 to the
 * handler, or -1 on failure. GetImgFromUrl rejects a name that resolves outside the user folder,
 * using isInsideFolder, and renames on collision. inputExif writes EXIF tags from a map into a
 * saved file.
 */
package com.example.MobilePhotokx.soaptool;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.example.MobilePhotokx.tools.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class DownloadImages {
    private String userName;
    public static final Uri IMAGE_URI=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private Context mContext;
    private HashMap<String,Object> hmap;
    private Handler handler;

    public DownloadImages(String userName, Context context)
    {
        this.userName = userName;
        this.mContext = context;
    }

    /**
     * Use this constructor when CollectImage's success and failure messages must reach a handler;
     * the other one leaves handler null.
     */
    public DownloadImages(String userName, Context context, Handler handler)
    {
        this.userName = userName;
        this.mContext = context;
        this.handler = handler;
    }

    /**
     * Returns at once; the result arrives later on the handler. The new thread writes source_path
     * into the same map object the caller passed in.
     */
    public void CollectImage(final ContentResolver cr, HashMap<String,Object> tmp)
    {

        // Each call's thread keeps its own map, so a second call cannot replace the first one's.
        final HashMap<String,Object> hmap = tmp;
        Runnable connectNet = new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    // pic_url, pic_name and take_time must be present. A missing key throws inside
                    // the thread and the failure message is sent.
                    String filePath = hmap.get("pic_url").toString();
                    String filename = hmap.get("pic_name").toString();
                    Logger.e("download", filePath+"   "+filename);
                    boolean is_downloaded = false;

                    if(is_downloaded){
                                Message msg =  handler.obtainMessage();
                                Bundle b= new Bundle();  
                                b.putInt("success", 0);
                                msg.setData(b);
                                handler.sendMessage(msg);
                    }else{
                            String path ="";
                            path = GetImgFromUrl(filePath, filename,userName);
                            // A download that returns null is reported as a failure below.
                            if(path !=null){
                            // Writes into the caller's map before the success message is sent, so
                            // source_path is set when success 1 arrives.
                            hmap.put("source_path",path );

                            ContentValues values = new ContentValues();  
                            values.put("title", filename);
                            values.put("_display_name", filename);
                            // take_time is stored as its toString() text. A missing key throws
                            // here after the file is already saved, and the failure message is
                            // then sent.
                            values.put("datetaken",hmap.get("take_time").toString() );
                            values.put("mime_type", "image/jpeg");
                            values.put("_data", path); 
                            cr.insert(IMAGE_URI, values);

                            Message msg =  handler.obtainMessage();
                            Bundle b= new Bundle();  
                            b.putInt("success", 1);
                            msg.setData(b);
                            handler.sendMessage(msg);
                        }else{
                            // Turning a null path into an exception sends it through the single
                            // failure branch below.
                            throw new IOException("download failed: " + filePath);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // -1 tells the handler that the photo was not saved.
                    if(handler != null){
                        Message msg =  handler.obtainMessage();
                        Bundle b= new Bundle();
                        b.putInt("success", -1);
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }
                }
            }
        };
        // Each call starts a separate thread, so several calls download in parallel.
        new Thread(connectNet).start();
    }


    private String GetImgFromUrl(String url,String filename,String userName)
    {
        try
        {
            String root_path = Environment.getExternalStorageDirectory()+"/MySharePhoto/"+userName+"/";
            Log.e("url", "url"+url );
            URL imgUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imgUrl.openConnection();
               conn.connect();
            InputStream is = conn.getInputStream();
            String to_path = root_path + filename;
            File tofile = new File(to_path);
            // Rejects a pic_name such as "../x.jpg" whose canonical path leaves the user folder.
            // The stream is closed and null is returned, which CollectImage reports as -1.
            if(!isInsideFolder(new File(root_path), tofile))
            {
                is.close();
                return null;
            }
            if(tofile.getParentFile().exists() == false)
            {
                tofile.getParentFile().mkdirs();
            }
            // prefix "copy" until the name is free
            while(tofile.exists())
            {
                // If a.jpg and copya.jpg both exist, two passes give copycopya.jpg.
                filename = "copy" + filename;
                to_path = root_path + filename;
                tofile = new File(to_path);
            }
            Log.e("download", "save:" + to_path);
            FileOutputStream fos = new FileOutputStream(tofile);


            byte[] buf = new byte[1024];
            int numread;
            boolean is_written = false;

            while((numread =is. read(buf)) > 0) {
                fos.write(buf,0,numread);       
                is_written = true;
            }

            fos.close();
            is.close();
            if(is_written == true) {
                return to_path;
            }else{
                // An empty download leaves no zero-byte file; null makes CollectImage report -1.
                File f = new File(to_path);
                f.delete();
                return null;
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Compares canonical paths, which resolve ".", ".." and symbolic links. The added trailing
     * separator keeps a sibling such as /x/Bob2/f from matching base /x/Bob. A failure to
     * canonicalize throws IOException, which GetImgFromUrl turns into null.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException
    {
        String basePath = base.getCanonicalPath();
        if(!basePath.endsWith(File.separator))
        {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }
    /**
     * Writes EXIF tags into a saved JPEG from a map. take_time is parsed as epoch milliseconds and
     * formatted in EXIF's "yyyy:MM:dd HH:mm:ss" style in the device's default time zone. The other
     * values are concatenated with "", so a missing key becomes the text "null". White balance and
     * model are set to empty strings and orientation to normal.
     */
    private void inputExif(HashMap<String,Object> exif, String to_path)
    {
        try {
            // 根据输出图像路径创建ExifInserface对象
            Log.e("write_exif", "start");
            ExifInterface exif_file = new ExifInterface(to_path);
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            long take_time = Long.parseLong(exif.get("take_time").toString());
            String tmp =  format1.format(new Date(take_time));
            exif_file.setAttribute(ExifInterface.TAG_DATETIME, tmp);
            exif_file.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, exif.get("focal_length") + "");
            exif_file.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, exif.get("exposure") + "");
            exif_file.setAttribute(ExifInterface.TAG_F_NUMBER, exif.get("aperture") + "");
            exif_file.setAttribute(ExifInterface.TAG_ISO, exif.get("iso") + "");
            exif_file.setAttribute(ExifInterface.TAG_WHITE_BALANCE, "");
            exif_file.setAttribute(ExifInterface.TAG_MAKE, exif.get("camera") + "");
            exif_file.setAttribute(ExifInterface.TAG_MODEL, "");
            exif_file.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            // Nothing reaches the file until saveAttributes rewrites it; an IOException there is
            // only printed.
            exif_file.saveAttributes();
            Log.e("write_exif", "finish");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
