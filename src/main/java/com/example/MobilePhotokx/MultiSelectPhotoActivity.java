/*
 * Lets the user pick photos across device folders, up to select_max (6) checked on each add, then
 * hands the picks on. One container swaps between a folder list and a grid of the chosen folder's
 * photos. Tapping a grid cell toggles that photo in select_list, which is also passed to the grid
 * adapter, and a strip of square thumbnails mirrors the list in the same order. The confirm button
 * shows the count and, with at least one pick, either returns the list to the caller or opens the
 * multi-photo display screen, as the reselect flag says. firstPage and multiGridAdapter change
 * together whenever the view swaps.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.adapter.MultiFileLineAdapter;
import com.example.MobilePhotokx.adapter.MultiGridAdapter;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.controltool.SquareLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class MultiSelectPhotoActivity extends Activity implements View.OnClickListener
{
    private Button btn_cancel, button_back, btn_sure, button_cancel;
    private LinearLayout childView;
    private GridView gridView;
    private ListView listView;
    private LinearLayout frameSwitch;                   //用于切换文件夹list和文件Grid显示
    private View viewMain;                              //文件夹list界面
    private View viewDetail;                            //文件夹中的图片Grid界面
    private TextView pageTitle;
    private MultiFileLineAdapter multiFileLineAdapter;
    private MultiGridAdapter multiGridAdapter;
    /**
     * Picked photos in pick order, each a HashMap with string keys such as id, thumb, path and
     * rotate; the strip's children line up with it index for index, so removing by position keeps
     * the two in step.
     */
    private ArrayList<Object> select_list = new ArrayList<Object>();
    private int select_num = 0;                         //选择数目
    /**
     * Each add is checked against this cap, and the confirm label shows it.
     */
    private int select_max = 6;                         //最大选择数目
    /**
     * True while the folder list shows, false while a folder's grid does; the back key, the back
     * button and the strip's remove handler all branch on it.
     */
    private boolean firstPage = true;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    /**
     * Set from the caller's reselect extra; at confirm time it chooses between returning a result
     * and starting the display screen.
     */
    private boolean is_reselect = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multiselect_layout);
        Bundle extraBundle = getIntent().getExtras();
        // MyActivity always puts select_list and reselect; without extras the defaults stay.
        if(extraBundle != null && !extraBundle.isEmpty())
        {
            // Unchecked cast: the extra must be an ArrayList of string maps, since the grid and
            // strip code cast each element to HashMap<String, String>.
            select_list = (ArrayList<Object>)extraBundle.get("select_list");
            is_reselect = extraBundle.getBoolean("reselect");
        }

        // Used only when the strip is rebuilt from rotate-marked items: shows a loading image
        // while decoding and for an empty URI, a failure image on error, caches in memory and on
        // disk, and decodes at RGB_565 (2 bytes per pixel instead of ARGB_8888's 4).
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.loading) // resource or drawable
                .showImageForEmptyUri(R.drawable.loading) // resource or drawable
                .showImageOnFail(R.drawable.fail_loading) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        initialView();
    }


    private void initialView()
    {
        frameSwitch = (LinearLayout)findViewById(R.id.switch_view);
        btn_sure = (Button)findViewById(R.id.btn_sure);
        childView = (LinearLayout)findViewById(R.id.childView);

        viewMain = getLayoutInflater().inflate(R.layout.multi_select, null);
        btn_cancel = (Button)viewMain.findViewById(R.id.btn_cancel);
        listView = (ListView) viewMain.findViewById(R.id.fileListView);

        viewDetail = getLayoutInflater().inflate(R.layout.multi_detialview, null);
        button_back = (Button)viewDetail.findViewById(R.id.button_back);
        pageTitle = (TextView)viewDetail.findViewById(R.id.page_title);
        button_cancel = (Button)viewDetail.findViewById(R.id.button_cancel);
        gridView = (GridView)viewDetail.findViewById(R.id.gridImageView);

        // The container starts on the folder list; the detail view is inflated now but attached
        // only when a folder is tapped.
        frameSwitch.removeAllViews();
        frameSwitch.addView(viewMain, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

        // The count comes from the incoming list, so a reselect that starts with 2 picks shows
        // "(2/6)确认".
        select_num = select_list.size();
        btn_sure.setText("(" + select_num + "/" + select_max + ")确认");
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                String filePath = (String)multiFileLineAdapter.getItem(i);
                // The folder name is the text after the last slash, e.g. "/sdcard/DCIM/Camera"
                // gives "Camera"; with no slash lastIndexOf is -1, so the whole path is kept.
                String page_name = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
                ArrayList<Object> plist = multiFileLineAdapter.getFilesList(i);
                pageTitle.setText(page_name);
                // A new grid adapter is built for each opened folder and gets the same select_list
                // object, so picks from earlier folders remain in it.
                multiGridAdapter = new MultiGridAdapter(MultiSelectPhotoActivity.this, plist, select_list, gridView);
                gridView.setAdapter(multiGridAdapter);
                frameSwitch.removeAllViews();
                frameSwitch.addView(viewDetail, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                // Set after the swap so the back paths know the grid is showing and that
                // multiGridAdapter is live.
                firstPage = false;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                HashMap<String, String> item = (HashMap<String, String>) multiGridAdapter.getItem(i);
                final String id = item.get("id");
                final String thumb_path = item.get("thumb");
                // contains uses HashMap.equals, so any map with the same entries counts as picked,
                // even a different instance such as one that came back through an Intent.
                if(!select_list.contains(item))
                {
                    // With select_max 6, a tap at count 5 adds the sixth photo; the next tap on an
                    // unpicked photo only shows the limit toast.
                    if(select_num < select_max)
                    {
                        select_list.add(item);
                        multiGridAdapter.notifyDataSetChanged();
                        final SquareLayout imageView = new SquareLayout(MultiSelectPhotoActivity.this);
                        // 65 by 65 is in pixels, not dp, with a 5-pixel right margin between strip
                        // thumbnails.
                        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(65, 65);
                        mParams.setMargins(0, 0, 5, 0);
                        imageView.setLayoutParams(mParams);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        if(thumb_path != null)
                        {
                            Log.e("bar load","by path");
                            imageLoader.displayImage("file://" + thumb_path, imageView);
                        }
                        else
                        {
                            // Otherwise the MediaStore mini thumbnail is fetched synchronously by
                            // its numeric id on the UI thread.
                            Bitmap bitmap = GetThumbBitmap(Integer.parseInt(id));
                            imageView.setImageBitmap(bitmap);
                        }
                        // Appended last, matching select_list.add above, which keeps each strip
                        // index equal to its list index.
                        childView.addView(imageView);
                        imageView.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // The tapped thumbnail's strip position is its entry's index in
                                // select_list, so it is read before the view is removed.
                                int delete_index = childView.indexOfChild(view);
                                childView.removeView(view);
                                select_list.remove(delete_index);
                                select_num = select_list.size();
                                btn_sure.setText("(" + select_num + "/" + select_max + ")确认");
                                SetButtonStyle();
                                // The grid adapter exists only while a folder is open. Back sets
                                // it to null; onPause too, and onResume takes it back.
                                if (!firstPage)
                                {
                                    multiGridAdapter.updateSelectList(select_list);
                                    multiGridAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                    else
                    {
                        Toast toast = InfoToast.makeText(MultiSelectPhotoActivity.this, "最多选择" + select_max + "张！", Gravity.CENTER, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
                else
                {
                    // The index is taken before removal because indexOf returns -1 once the entry
                    // is gone; the same index then removes the matching strip thumbnail.
                    int delete_index = select_list.indexOf(item);
                    select_list.remove(item);
                    multiGridAdapter.notifyDataSetChanged();
                    childView.removeViewAt(delete_index);
                }
                // Recomputed on every path, including the over-limit toast where nothing changed,
                // so the label and colour follow the list size.
                select_num = select_list.size();
                btn_sure.setText("(" + select_num + "/" + select_max + ")确认");
                Log.e("select", "" + select_list.size());
                SetButtonStyle();
            }
        });
        btn_cancel.setOnClickListener(this);
        button_back.setOnClickListener(this);
        button_cancel.setOnClickListener(this);
        btn_sure.setOnClickListener(this);
        SetButtonStyle();
        SetSelectedBar();
    }


    /**
     * Orange confirm text when at least one photo is picked, dark grey otherwise; the button stays
     * clickable and onClick shows a toast for an empty list.
     */
    private void SetButtonStyle()
    {
        if(select_list.size() > 0)
            btn_sure.setTextColor(getResources().getColor(R.color.orange));
        else
            btn_sure.setTextColor(getResources().getColor(android.R.color.darker_gray));
    }

    /**
     * Clears and rebuilds the strip from select_list in list order; run once at start so that
     * picks passed in by a reselect appear.
     */
    private void SetSelectedBar()
    {
        select_num = select_list.size();
        childView.removeAllViews();
        for(int i = 0; i < select_num; i++)
        {
            HashMap<String, String> item = (HashMap<String, String>) select_list.get(i);
            final String id = item.get("id");
            final String path = item.get("path");
            final SquareLayout imageView = new SquareLayout(this);
            LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(65, 65);
            mParams.setMargins(0, 0, 5, 0);
            imageView.setLayoutParams(mParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Items carrying a rotate key load from their path with the shared options; the rest
            // use the MediaStore thumbnail for their id.
            String is_rotate = item.get("rotate");
            if(is_rotate != null)
                imageLoader.displayImage("file://" + path, imageView, options);
            else
            {
                int pic_id = Integer.parseInt(id);
                Bitmap bitmap = GetThumbBitmap(pic_id);
                imageView.setImageBitmap(bitmap);
            }
            childView.addView(imageView);
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // A new folder adapter is set on every resume, including the first after onCreate, so the
        // list has no adapter before this point.
        multiFileLineAdapter = new MultiFileLineAdapter(MultiSelectPhotoActivity.this);
        listView.setAdapter(multiFileLineAdapter);
        if (!firstPage)
            multiGridAdapter = (MultiGridAdapter) gridView.getAdapter();
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        if (multiGridAdapter != null)
        {
            multiGridAdapter = null;
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.button_cancel:
                finish();
                break;
            case R.id.btn_sure:
                if(select_list.size() > 0)
                {
                    if(is_reselect)
                    {
                        Intent intent = new Intent();
                        intent.putExtra("select_list", select_list);
                        // Result code 0 is the value of RESULT_CANCELED; the list travels in the
                        // select_list extra either way.
                        setResult(0, intent);
                    }


                    else
                    {
                        // Otherwise the picks open the multi-photo display screen directly; finish
                        // below closes this screen in both cases.
                        Intent intent = new Intent(this, DisplayMultiPhotoActivity.class);
                        intent.putExtra("select_list", select_list);
                        startActivity(intent);
                    }
                    finish();                         //结束activity
                }
                else
                {
                    Toast toast = InfoToast.makeText(this, "请选择图片", Gravity.CENTER, Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;
            // Same swap as a back-key press on the grid: show the folder list, mark the first page
            // and drop the grid adapter reference.
            case R.id.button_back:
                frameSwitch.removeAllViews();
                frameSwitch.addView(viewMain, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                firstPage = true;
                multiGridAdapter = null;
                break;
            default:
                break;
        }
    }


    /**
     * 获取缩略图
     */
    private Bitmap GetThumbBitmap(int id)
    {
        // The local options shadows the image-loader field of the same name; it decodes the mini
        // thumbnail at RGB_565 with dithering off.
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        ContentResolver cr = getContentResolver();
        return MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, options);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = false;
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Only the first event of a held back key acts; repeats and every other key return
                // false.
                if(event.getRepeatCount() == 0)
                {
                    if(firstPage)
                    {
                        finish();
                    }
                    else
                    {
                        frameSwitch.removeAllViews();
                        frameSwitch.addView(viewMain, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                        firstPage = true;
                        multiGridAdapter = null;
                    }
                    ret = true;
                }
                break;
        }
        return ret;
    }
}
