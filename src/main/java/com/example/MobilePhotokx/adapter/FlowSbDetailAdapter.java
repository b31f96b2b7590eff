/*
 * Shows a photo feed as a list of photo rows followed by one footer row, which either asks for
 * more photos or marks the end of the feed. The caller supplies the row maps and the feed's total
 * length through SetListItemAll, and count tracks how many rows are photos. getView binds each
 * photo row's time, message, praise state and image, and sends comment, long-press and footer taps
 * to the ToolbarCallback. Praising and deleting each start a request whose reply reaches a
 * Handler. On success that Handler updates both the in-memory maps and the local FlowSbPhotobase.
 */
package com.example.MobilePhotokx.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.ViewSbFlowsActivity;
import com.example.MobilePhotokx.ViewWebPictureActivity;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.database.FlowSbPhotobase;
import com.example.MobilePhotokx.soaptool.DeleteFlowPicbyID;
import com.example.MobilePhotokx.soaptool.PraisePhoto;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.tools.Logger;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Photo rows are positions below count, and position count is the footer row.
 */
public class FlowSbDetailAdapter extends BaseAdapter {
	private LayoutInflater mInflater; 
	private Context mContext;
	private Button btn_delete;
	private Button btn_save;
	private Button btn_reply;
	private ViewSbFlowsActivity.ToolbarCallback callback;
	private ArrayList<HashMap<String, String>> img_url;
	private FlowSbPhotobase flowPhotobase;
	/**
	 * When myNumber and userNumber are equal, deleteItem sends an empty number rather than
	 * myNumber.
	 */
	private String myNumber,lastId,userNumber;
	/**
	 * count is the number of photo rows and totalLength is the feed size reported by the caller;
	 * comparing the two decides between the load-more footer and the end footer.
	 */
	private int count = 0,totalLength=0,lastClickIndex=0,currentIndex;
	private EditText reply_box;
	private LinearLayout toolbar;
	private Typeface iconfontFace;
	private float clickY=0;
	
	public FlowSbDetailAdapter(Context mContext,String number,String usrBsq,
			ViewSbFlowsActivity.ToolbarCallback callback) {
		this.mContext = mContext;
		this.myNumber = number;
		this.userNumber=usrBsq;
		this.flowPhotobase = new FlowSbPhotobase(mContext);
		this.callback=callback;
		this.mInflater = LayoutInflater.from(this.mContext);
		this.img_url=new ArrayList<HashMap<String, String>>();
		// The icon font lets the comment and praise buttons draw their icon glyphs from string
		// resources.
		this.iconfontFace=Typeface.createFromAsset(mContext.getAssets(), "iconfont/iconfont.ttf");
	}
	/**
	 * A positive count is clamped to the new list size, and any other count is set to 0; for
	 * example, count 30 with a 20-item list becomes 20.
	 */
	public void SetListItemAll(ArrayList<HashMap<String, String>> list,int len){
		img_url = list;
		totalLength=len;
		if (count > 0) {
			count =img_url.size()<count?img_url.size():count;
		}else {
			count = 0;
		}
	}
	public int getListLength(){
		return img_url.size();
	}
	/**
	 * Shows up to ten more rows, capped at the list size: with count 15 and 18 items, count
	 * becomes 18.
	 */
	public void addCount(){
		count +=10;
		if (count > img_url.size()) {
			count = img_url.size();
		}
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		count=img_url.size();
		Logger.e("count",count+"  "+totalLength);
		return count < totalLength ? count + 1:count+1;
	}
	/**
	 * True once the shown rows reach the reported total, meaning the footer is the end marker.
	 */
	public boolean getLoadEnd(){
		return count>=totalLength?true:false;
	}
	@Override
	public HashMap<String, String> getItem(int position) {
		return img_url.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Returns null for the footer position, so callers must check before using the id.
	 */
	public String getPicId(int position){
		return position<count?img_url.get(position).get("pic_id").toString():null;
	}
	public String getMessage(int position){
		return position<count?img_url.get(position).get("message").toString():null;
	}
	/**
	 * 0 is a photo row, 1 is the load-more footer (rows still missing) and 2 is the end footer;
	 * with count 20, totalLength 35 and position 20 the result is 1.
	 */
	public int getItemViewType(int position){
		return position<count?0:(count<totalLength?1:2);
	}
	/**
	 * Must match the three values getItemViewType can return.
	 */
	public int getViewTypeCount() {  
        return 3;  
    }
    @Override  
    public View getView(final int position, View convertView, ViewGroup parent) {
    	ViewHolder holder = new ViewHolder();
    	// Views are inflated by row kind; only photo rows get a ViewHolder tag, and footer rows
    	// are inflated without one.
    	if (convertView == null) {
    		if (position<count) {
    			convertView =mInflater.inflate(R.layout.main_flow_sb_layout,null);
    			holder.time_textview = (TextView) convertView.findViewById(R.id.send_time);
    			holder.image = (ImageView) convertView.findViewById(R.id.gridImageView);
    			holder.mess_display=(TextView) convertView.findViewById(R.id.message_display);
    			holder.btn_commend = (Button) convertView.findViewById(R.id.btn_commend);
    			holder.btn_praise = (Button) convertView.findViewById(R.id.btn_praise);
    			holder.progressBar=(ProgressBar) convertView.findViewById(R.id.progressBar);
    			convertView.setTag(holder);
    		}else {
    			Logger.e("FLow", count+" :  "+totalLength);
    			if (count>=totalLength) {
    				convertView = mInflater.inflate(R.layout.main_end_layout, null);
				}else {
					convertView = mInflater.inflate(R.layout.flow_loadmore_layout, null);
				}
			}
		}else {
			holder =(ViewHolder) convertView.getTag();
		}
		if (position<count) {
			HashMap<String, String> tmp = img_url.get(position);
			// Every key read here must be present in the map, otherwise toString() throws.
			final String pic_id=tmp.get("pic_id").toString();
			final String picUrl=tmp.get("pic_url").toString();
			final String str_time=tmp.get("take_time").toString();
			final String str_message=tmp.get("message").toString();
			final String sender=tmp.get("sender").toString();
			final String sender_number=tmp.get("sender_number").toString();
			final String collect_num=tmp.get("collect_num").toString();
			final String praised=tmp.get("praised").toString();
			// the "followed" entry is required to be present
			tmp.get("followed").toString();

			holder.time_textview.setText(str_time);
			holder.image.setTag(picUrl);
			if (str_message.length() > 0) {
				holder.mess_display.setVisibility(View.VISIBLE);
				holder.mess_display.setText(str_message);
			}else {
				holder.mess_display.setVisibility(View.GONE);
			}

			holder.btn_commend.setText(mContext.getString(R.string.icon_command)+" 悄悄话");
			holder.btn_commend.setTypeface(iconfontFace);
			// A praised value of "0" shows the neutral colour, and any other value shows orange.
			if (praised.equals("0")) {
				holder.btn_praise.setTextColor(mContext.getResources().getColor(R.color.no_state));
			}else {
				holder.btn_praise.setTextColor(mContext.getResources().getColor(R.color.orange));
			}
			holder.btn_praise.setText(mContext.getString(R.string.icon_praise)+" "+collect_num );
			holder.btn_praise.setTypeface(iconfontFace);
			holder.image.setTag(picUrl);
			final ViewHolder finalHolder = holder;
			// The image is resized to 400x300 and centre-cropped, and the progress bar is hidden
			// whether the load succeeds or fails.
			Picasso.with(mContext).load(picUrl).resize(400, 300).placeholder(R.color.grid_back).centerCrop().error(R.color.grid_back).into(holder.image,new com.squareup.picasso.Callback(){
				@Override
				public void onSuccess() {
					finalHolder.progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onError() {
					finalHolder.progressBar.setVisibility(View.GONE);
				}
			});
			holder.btn_commend.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The pic id is looked up by position at click time, not taken from the pic_id
					// bound above.
					callback.showTextBox(getPicId(position),sender);
				}
			});
			holder.btn_praise.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					YoYo.with(Techniques.RubberBand)
							.duration(1000)
							.playOn(finalHolder.btn_praise);
					// The Handler is created on the thread running the click listener, so
					// handleMessage runs there and may touch the button.
					Handler handler_praise = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							Bundle b = msg.getData();
							GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
							// On success the praise count in the shared row map goes up by one and
							// the row is marked praised. The same count is stored in
							// FlowSbPhotobase, and the button is updated without rebinding the
							// list.
							if (response.success) {
								int p_num = Integer.parseInt(tmp.get("collect_num").toString());
								p_num++;
								tmp.put("collect_num","" + p_num);
								tmp.put("praised","1");

								img_url.set(position, tmp);

								String pic_id = tmp.get("pic_id").toString();
								flowPhotobase.UpdatePraiseNumber(pic_id,p_num);
								finalHolder.btn_praise.setText(mContext.getString(R.string.icon_praise)+" "+ p_num);
								finalHolder.btn_praise.setTextColor(mContext.getResources().getColor(R.color.orange));
							}
						}
					};
					String pic_id = tmp.get("pic_id").toString();
					Log.e("praise_id", pic_id);
					// The request is started here, and its GetResponse comes back to
					// handler_praise under AppConstants.SOAP_RESPONSE.
					PraisePhoto praisePhoto = new PraisePhoto(pic_id,myNumber,handler_praise);
					praisePhoto.start();
				}
			});
			holder.image.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the picture viewer with the row's url, sender and id, and flags that
					// it came from the flow and not from the top list.
					Intent intent = new Intent();
					intent.setClass(mContext, ViewWebPictureActivity.class);
					intent.putExtra("url",picUrl);
					intent.putExtra("sender",sender);
					intent.putExtra("sender_number",sender_number);
					intent.putExtra("id", pic_id);
					intent.putExtra("from_flow",true);
					intent.putExtra("from_top",false);
					mContext.startActivity(intent);
				}
			});
			holder.image.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					Logger.e("long", "click");
					callback.showActionSheet(position);
					// Returning true consumes the long press, so the tap that opens the viewer
					// does not also fire.
					return true;
				}
			});
		}else {
			// Footer rows of either kind forward taps to callback.loadMore().
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					callback.loadMore();
				}
			});
		}
		return convertView;
    }
    
	/**
	 * Asks the server to delete the photo at position; only on success is the local record
	 * removed. After that, the whole list is reloaded from FlowSbPhotobase, replacing the maps set
	 * by SetListItemAll.
	 */
	public void deleteItem(final int position){		
		Handler handler=new Handler(){
			public void handleMessage(Message msg) {
				Bundle b=msg.getData();
				GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
				if (response.success) {
					// getPicId(position) is evaluated again when the reply arrives, against the
					// list as it is at that moment.
					flowPhotobase.DeleteRecord(getPicId(position));
					img_url=flowPhotobase.GetAllImageList();
					notifyDataSetChanged();
				}
			};
		};
		String number=userNumber.equals(myNumber)?"":myNumber;
		Log.e("delete flow",getPicId(position)+"  " + number);
		new DeleteFlowPicbyID(getPicId(position), number, handler).start();
	}
    /**
     * Caches the photo row's subviews found at inflation so recycled rows skip findViewById.
     */
    static class ViewHolder {
		TextView time_textview;
		ImageView image;
		Button btn_commend;
		Button btn_praise;
		TextView mess_display;
		ProgressBar progressBar;
    }
}
