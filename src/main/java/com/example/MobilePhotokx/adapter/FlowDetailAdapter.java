/*
 * Binds a list of photo records, each a map of string fields, to the rows of a scrolling feed, and
 * handles each row's actions: praise, follow or unfollow the sender, comment, expand comments, and
 * open the picture or the sender's feed. Each network action sets the request state fields, then
 * starts a request object with a handler from replyHandler. myhandler later applies the reply to
 * the row maps, the local FlowPhotobase store and the views. The reply bar, its text box and its
 * send button belong to the host screen and are shared by all rows, so ReplyMessage rebinds the
 * send button each time it opens.
 */
package com.example.MobilePhotokx.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.ViewSbFlowsActivity;
import com.example.MobilePhotokx.ViewWebPictureActivity;
import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.controltool.MyCommendListView;
import com.example.MobilePhotokx.database.FlowMessagebase;
import com.example.MobilePhotokx.database.FlowPhotobase;
import com.example.MobilePhotokx.soaptool.AddFlowCommend;
import com.example.MobilePhotokx.soaptool.CancelFollowUser;
import com.example.MobilePhotokx.soaptool.DeleteFlowPicbyID;
import com.example.MobilePhotokx.soaptool.DownloadFlowPhoto;
import com.example.MobilePhotokx.soaptool.FollowUser;
import com.example.MobilePhotokx.soaptool.PraisePhoto;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.tools.FormatterTime;
import com.example.MobilePhotokx.tools.Logger;
import com.example.MobilePhotokx.webtool.ImageDownLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class FlowDetailAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context mContext;
	private Activity mActivity;
	/**
	 * The signed-in user's number. It is compared with each row's sender_number to hide the follow
	 * button, and is sent as the acting user in every request.
	 */
	private String myNumber;
	/**
	 * Number of the user a pending follow, unfollow or reply concerns; it must be set before
	 * replyHandler takes its snapshot.
	 */
	private String selectNumber;
	/**
	 * Pic id of the row the reply box was last opened for, so reopening on the same picture keeps
	 * the typed draft.
	 */
	private String lastId;
	private String androidId;
	private ImageDownLoader imageDownLoader;
	private ArrayList<HashMap<String, String>> img_url;
	/**
	 * Row index of the pending praise or reply; myhandler reads it after replyHandler has restored
	 * it.
	 */
	private int currentIndex;
	/**
	 * Limit used by getPicId and getMessage. getCount resets it to the full list size, and
	 * addCount grows it in steps of ten.
	 */
	private int count = 0;
	private int lastClickIndex = 0;
	private float clickY = 0;
	
	/**
	 * Reply bar owned by the host screen, shown by ReplyMessage and hidden by HideKeyBoard.
	 */
	private LinearLayout toolbar;
	private EditText reply_box;
	private Button btn_reply;
	/**
	 * Comment list of the row being replied to; myhandler gives it a fresh adapter once the reply
	 * succeeds.
	 */
	private MyCommendListView replyListView;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();  
	private DisplayImageOptions options;
	private FlowPhotobase flowPhotobase;
	

	/**
	 * myhandler is a field built with the no-argument Handler constructor, so it is bound to the
	 * Looper of the thread that runs this constructor.
	 */
	public FlowDetailAdapter(Context context, Activity activity, String mynumber, String myandroidID, LinearLayout tool_view, EditText tool_reply_box, Button tool_reply_btn){
		mContext = context;  
		mActivity = activity;
        myNumber = mynumber;  
        androidId = myandroidID;
        toolbar = tool_view;
        reply_box = tool_reply_box;
        btn_reply = tool_reply_btn; 
        flowPhotobase = new FlowPhotobase(mContext);
        mInflater = LayoutInflater.from(mContext);  
		imageDownLoader = new ImageDownLoader(mContext);
		img_url = new ArrayList<HashMap<String, String>>();
		
		// Shows the loading drawable while a picture loads or when its URL is empty, and the fail
		// drawable on error. Memory and disc caching avoid refetching when rows scroll back, and
		// RGB_565 uses two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.loading)          									
		.showImageForEmptyUri(R.drawable.loading)  									
		.showImageOnFail(R.drawable.fail_loading)  
		.cacheInMemory()                              
		.cacheOnDisc()
		.bitmapConfig(Bitmap.Config.RGB_565)          									
		.build();
    }
 	
    /**
     * Only swaps the list reference, so the caller's list is shared. No redraw is requested, so
     * the caller must call notifyDataSetChanged.
     */
    public void SetListItemAll(ArrayList<HashMap<String, String>> item_list){
  	  img_url =  item_list;
    }
    
    public int getListLength(){
      return img_url.size();
    }
	
	@Override
	public int getCount() {
		// Resets the count limit to the full size on every call, replacing any partial value set
		// by addCount.
		count = img_url.size();
		return img_url.size();
	}

	@Override
	public Object getItem(int i) {
		return img_url.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}
	
    /**
     * Returns null for a position at or beyond count; a row without a pic_id key throws on
     * toString.
     */
    public String getPicId(int position){  
        return position < count ? img_url.get(position).get("pic_id").toString() : null;  
    }  
    
    public String getMessage(int position){  
        return position < count ? img_url.get(position).get("message").toString() : null;  
    }  
    
    /**
     * Raises the limit by ten but never past the list size: with 25 rows and count 10, one call
     * gives 20 and the next gives 25 rather than 30.
     */
    public void addCount(){
    	count += 10;
		if(count > img_url.size())
			count = img_url.size();
		notifyDataSetChanged(); 
    }
    
    /**
     * Keeps a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {  
        private TextView time_textview;
        private ImageView image;  
        private Button love_btn;
        private TextView collect_times;
        private TextView from_sb;
        private TextView mess_title;
        private TextView mess_display;
        private Button btn_commend;
        private Button btn_follow;
        private MyCommendListView listView;
        private TextView btn_more;
    }

	@Override
	public View getView(final int i, View view, ViewGroup viewGroup) {
		final ViewHolder holder;
		// A null view means no row is available for reuse, so one is inflated and its holder
		// stored; otherwise the holder from the earlier bind is reused.
		if(view == null){
			view = mInflater.inflate(R.layout.file_flow_detail, null);
			holder = new ViewHolder();
			holder.time_textview = (TextView)view.findViewById(R.id.send_time);
			holder.image = (ImageView)view.findViewById(R.id.gridImageView);
			holder.love_btn = (Button)view.findViewById(R.id.img_collect);
			holder.collect_times = (TextView)view.findViewById(R.id.collect_number);
			holder.from_sb = (TextView)view.findViewById(R.id.from_sb);
			holder.mess_title = (TextView)view.findViewById(R.id.message_title);
			holder.mess_display = (TextView)view.findViewById(R.id.message_display);
			holder.btn_commend = (Button)view.findViewById(R.id.btn_commend);
			holder.btn_follow = (Button)view.findViewById(R.id.btn_follow);
			holder.listView = (MyCommendListView)view.findViewById(R.id.commend_area);
			holder.btn_more = (TextView)view.findViewById(R.id.btn_more);
			
			view.setTag(holder);
		}
		else
			holder = (ViewHolder)view.getTag();
		
		// Every key read here must be present in the row map, since toString on a missing value
		// throws.
		HashMap<String, String> tmp = img_url.get(i);
		final String pic_id = tmp.get("pic_id").toString();
		final String picUrl = tmp.get("pic_url").toString();
		String str_time = tmp.get("take_time").toString();
		String str_message = tmp.get("message").toString();
		final String sender = tmp.get("sender").toString();
		final String sender_number = tmp.get("sender_number").toString();
		String collect_num = tmp.get("collect_num").toString();
		String praised = tmp.get("praised").toString();
		String followed = tmp.get("followed").toString();
		String	expanded = tmp.get("expanded").toString();
            
        holder.time_textview.setText(str_time);
        
        String user_name;
        if(sender.equals(""))
        	user_name = "佚名";
        else
        	user_name = sender;
		
        String f_str = FormatterTime.StringFormatter(user_name);
        holder.from_sb.setText(f_str);
        
        // Title and text are shown or hidden together on every bind, so a recycled row never keeps
        // an earlier row's message.
        if(str_message.length() > 0){
        	holder.mess_title.setVisibility(View.VISIBLE);
            holder.mess_display.setVisibility(View.VISIBLE);
            holder.mess_display.setText(str_message);
        }else{
        	holder.mess_title.setVisibility(View.GONE);
            holder.mess_display.setVisibility(View.GONE);    
        }

        // Any praised value other than "0" shows the filled icon.
        if(praised.equals("0"))
        	holder.love_btn.setBackgroundResource(R.drawable.icon_collect);
        else
        	holder.love_btn.setBackgroundResource(R.drawable.icon_collected);
        
        
        holder.collect_times.setText(collect_num);
        
        Logger.e("follow", sender_number + " " + myNumber);
        
        boolean is_followed = false;
        // The follow button is hidden on the user's own pictures. Otherwise its label comes from
        // the followed flag, and is_followed records which action a click starts.
        if(sender_number.equals(myNumber)){
        	holder.btn_follow.setVisibility(View.GONE);
        }else{
        	if(followed.equals("0"))
        		holder.btn_follow.setText("关注");
        	else{
        		holder.btn_follow.setText("取消关注");
        		is_followed = true;
        	}
        	holder.btn_follow.setVisibility(View.VISIBLE);
        }
        
        holder.image.setTag(picUrl);       
        imageLoader.displayImage(picUrl, holder.image, options);
		
        // Listeners are set again on every bind so they capture this row's index and values, not
        // those of the row the view showed before.
        holder.love_btn.setOnClickListener(new View.OnClickListener(){
			 @Override
			 public void onClick(View v) {
				// ActionID and currentIndex must be set before replyHandler is called in the
				// PraisePhoto arguments, because that call snapshots them.
				ActionID = 1;
				currentIndex = i;
				String praise_id = img_url.get(currentIndex).get("pic_id").toString();
				Logger.e("praise_id", praise_id);
	            PraisePhoto praisePhoto = new PraisePhoto(praise_id, myNumber, replyHandler());
	            praisePhoto.start();
			 }
       });
        
        // is_followed is reassigned above, so the listeners can only capture it through this final
        // copy; its value is fixed at bind time.
        final boolean finalIs_followed = is_followed;
        holder.from_sb.setOnClickListener(new View.OnClickListener(){
			 @Override
			 public void onClick(View v) {
				 Intent intent = new Intent(mContext, ViewSbFlowsActivity.class);
				 intent.putExtra("number", sender_number);
				 intent.putExtra("name", sender);
				 intent.putExtra("followed", finalIs_followed);
				 mActivity.startActivity(intent);
			 }
      });
        
        holder.btn_commend.setOnClickListener(new View.OnClickListener(){
			 @Override
			 public void onClick(View v) {
				 ReplyMessage(i, sender, sender_number, holder.listView);
			 }
      });
        
        holder.btn_follow.setOnClickListener(new View.OnClickListener(){
			 @Override
			 public void onClick(View v) {
				// The action is chosen at bind time. The button switches only after a successful
				// reply reloads the list and rebinds the row.
				if(finalIs_followed)
					CancelFollowUser(sender_number);
				else
					FollowUser(sender_number);
			 }
     });
               
        // An expanded row builds its comment adapter with true and needs no more button. A
        // collapsed row shows the button only when its adapter reports more comments than it
        // displays.
        if(expanded.equals("1")){
        	CommendListAdapter commendListAdapter = new CommendListAdapter(mContext, getPicId(i), true);
            holder.listView.setAdapter(commendListAdapter);
            holder.btn_more.setVisibility(View.GONE);
        }else{
        	CommendListAdapter commendListAdapter = new CommendListAdapter(mContext, getPicId(i), false);
            holder.listView.setAdapter(commendListAdapter);
            if(commendListAdapter.getListLength() > commendListAdapter.getCount())
            	holder.btn_more.setVisibility(View.VISIBLE);  
            else
            	holder.btn_more.setVisibility(View.GONE);
        }  
             
        // Besides expanding the list, the click writes expanded "1" into the row map, so the row
        // stays expanded when it is bound again after scrolling.
        holder.btn_more.setOnClickListener(new View.OnClickListener(){
			 @Override
			 public void onClick(View v) {
				 CommendListAdapter commendListAdapter = new CommendListAdapter(mContext, getPicId(i), true);
			     holder.listView.setAdapter(commendListAdapter);
			     holder.btn_more.setVisibility(View.GONE);
			     HashMap<String, String> tmp = img_url.get(i);
			     tmp.put("expanded", "1");
			     img_url.set(i, tmp);
			 }
      });
                 
        // Opens the full picture with its sender and id; from_flow true and from_top false tell
        // the viewer where it was opened from.
        holder.image.setOnClickListener(new View.OnClickListener(){
		 @Override
		 public void onClick(View v) {
			 Intent intent = new Intent();
			 intent.setClass(mContext, ViewWebPictureActivity.class);
			 intent.putExtra("url", picUrl);
			 intent.putExtra("sender", sender);
			 intent.putExtra("sender_number", sender_number);
			 intent.putExtra("id", pic_id);
			 intent.putExtra("from_flow", true);
			 intent.putExtra("from_top", false);
			 mContext.startActivity(intent);
		 }
     });
		return view; 
	}
    
    // Tells myhandler which request it is answering: 0 reply, 1 praise, 2 follow, 3 cancel follow
    private int ActionID = 0;
	
    /**
     * Sets ActionID 2 and selectNumber before replyHandler takes its snapshot. On a successful
     * reply, myhandler marks the user followed in FlowPhotobase and reloads the rows from it.
     */
    private void FollowUser(String followedNumber){
        this.ActionID = 2;
        selectNumber = followedNumber;
        Handler handler = new Handler() {
      	  public void handleMessage(Message msg) {
      		  String done = msg.getData().getString("follow_success");
            
      		  if(done.equals("-1") || done.equals("0")){
      			  ;
      		  } else{
      			flowPhotobase.UpdateFollowState(followedNumber, true);
  				img_url = flowPhotobase.GetAllImageList();
  				notifyDataSetChanged();
      		  }
      	  }
        };
      
        FollowUser followUser = new FollowUser(myNumber, selectNumber, replyHandler());
        followUser.start();
    }
    
    /**
     * Same flow as FollowUser but with ActionID 3, so a successful reply marks the user
     * unfollowed.
     */
    private void CancelFollowUser(String followedNumber){
        this.ActionID = 3;
        selectNumber = followedNumber;
        Handler handler = new Handler() {
      	  public void handleMessage(Message msg) {
      		  String done = msg.getData().getString("follow_cancel_success");
            
      		  if(done.equals("0") || done.equals("-1")){
      			  ;
      		  } else{
      			flowPhotobase.UpdateFollowState(followedNumber, false);
  				img_url = flowPhotobase.GetAllImageList();
  				notifyDataSetChanged();
      		  }
      	  }
        };
      
        CancelFollowUser cancelFollowUser = new CancelFollowUser(myNumber, selectNumber, replyHandler());
        cancelFollowUser.start();
    }
	
    private void ReplyMessage(final int i, final String sender, final String sender_number, final MyCommendListView listView){
      	toolbar.setVisibility(View.VISIBLE);
      	reply_box.requestFocus();
      	// The draft is cleared only when the picture differs from the last one replied to.
      	if(!getPicId(i).equals(lastId)){
      		reply_box.setText("");
      		lastId = getPicId(i);
      	}
        String s = sender;
      	if(s.equals(""))
      		s = "佚名";  
      	// s is never empty here, because an empty sender was replaced just above, so
      	// StringFormatter's charAt(0) has a character to read.
      	s = StringFormatter(s);
      	reply_box.setHint("回复 " + s + ":");
      	InputMethodManager inputManager = (InputMethodManager) reply_box.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      	inputManager.showSoftInput(reply_box, 0);
      	      	
      	// The listener is replaced on each call, so the send button always acts on the row that
      	// opened the bar most recently.
      	btn_reply.setOnClickListener(new View.OnClickListener(){
         		 @Override
         		 public void onClick(View v) { 
         			   String message = reply_box.getText().toString();
         			   // Empty text sends nothing and shows a toast. Otherwise the request state
         			   // is set for this row before replyHandler snapshots it in the
         			   // AddFlowCommend arguments.
         			   if(message.length() > 0){
         			      selectNumber = sender_number;
     	                  currentIndex = i;
         			      replyListView = listView;
         			      
     	                  ActionID = 0;
     	                  AddFlowCommend addFlowCommend = new AddFlowCommend(myNumber, getPicId(currentIndex), message, replyHandler());
     	                  addFlowCommend.start();
     	                  
         				  // The bar is hidden but its text is kept: myhandler reads the sent text
         				  // from the box when the reply arrives and clears it only on success.
         				  HideKeyBoard();
         			   }else{
             			    InfoToast.makeText(mContext, "输入不能为空", Gravity.CENTER, Toast.LENGTH_LONG).show();
         			   }
         		  }
         });
    }
    
    private void HideKeyBoard(){
  	  toolbar.setVisibility(View.GONE);
      reply_box.clearFocus();
      InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
      // With HIDE_NOT_ALWAYS, toggling hides a keyboard that was opened without SHOW_FORCED, as
      // ReplyMessage opens it.
      imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Asks the server to delete the picture at position; on success the local record is removed
     * and the list is reloaded from FlowPhotobase.
     */
    private void DeletePicture(int position){
  	  Handler handler_commend = new Handler() {
  		  public void handleMessage(Message msg) {
  			  Bundle b = msg.getData(); 
              GetResponse response=(GetResponse) b.get(AppConstants.SOAP_RESPONSE);  
  	
  			  if(response.success){
  				 flowPhotobase.DeleteRecord(getPicId(position));
  				 img_url = flowPhotobase.GetAllImageList();
  				 notifyDataSetChanged();
  			  }
     	  	}
  	  };
  	  
  	  // The number sent is empty when the row at currentIndex was sent by this user, and myNumber
  	  // otherwise.
  	  String number;
  	  if(img_url.get(currentIndex).get("sender_number").toString().equals(myNumber))
  		 number = "";
  	  else{
  		 number = myNumber;
  	  }
  	  
  	 DeleteFlowPicbyID deleteFlowPicbyID = new DeleteFlowPicbyID(getPicId(position), number, handler_commend);
  	 deleteFlowPicbyID.start();
	}
	
	/**
	 * Downloads the row's picture through DownloadFlowPhoto, passing the content resolver, and
	 * reports the result code in a toast.
	 */
	private void SavePicture(int position){
		HashMap<String, String> tmp = img_url.get(position);
		String picUrl = tmp.get("pic_url").toString();
		final String pic_sender = tmp.get("sender").toString();	
		
    	Handler handler_download = new Handler() {
     	  public void handleMessage(Message msg) {
     		 int res = msg.getData().getInt("success");
     		  // -1 reports a server error; 0 and 1 both report the picture as saved, with a long
     		  // and a short toast. Any other value shows nothing.
     		  switch(res){
     		      case -1:
     			    InfoToast.makeText(mContext, "服务器工作异常", Gravity.CENTER, Toast.LENGTH_LONG).show();
     			    break;
     		      case 0:
     			    InfoToast.makeText(mContext, "已保存到本地", Gravity.CENTER, Toast.LENGTH_LONG).show();
     			    break;
     		      case 1:
      			    InfoToast.makeText(mContext, "已保存到本地", Gravity.CENTER, Toast.LENGTH_SHORT).show();
      			    break;
     		  }
     	  }
    	};

    	DownloadFlowPhoto downloadFlowPhoto = new DownloadFlowPhoto(pic_sender, picUrl, mContext.getContentResolver(), handler_download);
    	downloadFlowPhoto.start();
	}
    
    /**
     * Applies one request reply, read from the message bundle under AppConstants.SOAP_RESPONSE,
     * according to the restored ActionID.
     */
    private Handler myhandler = new Handler() {
  	  public void handleMessage(Message msg) {

  		  Bundle b = msg.getData();
  		  GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
  		  
  		  // ActionID, currentIndex, selectNumber and replyListView are those of the request this
  		  // reply answers: replyHandler sets them back before passing the reply on, so a second
  		  // request started before the first replies cannot change how the first is handled.
  		  switch(ActionID){
  		     case 0:
  			    // The comment is stored locally with the box text, the current time in
  			    // milliseconds and selectNumber as sender. The row's list is then rebuilt
  			    // expanded, and the row map is marked expanded so later binds keep it open.
  			    if(response.success){
  			    	FlowMessagebase flowMessagebase = new FlowMessagebase(mContext);
  			    	HashMap<String, Object> mtmp = new HashMap<String, Object>();
  			    	mtmp.put("message", reply_box.getText().toString());
  			    	mtmp.put("create_time", System.currentTimeMillis());
  			    	mtmp.put("sender", selectNumber);
  			    	flowMessagebase.InsertItem(mtmp, getPicId(currentIndex));
  			    	reply_box.setText("");
  			    	
  			    	CommendListAdapter commendListAdapter = new CommendListAdapter(mContext, getPicId(currentIndex), true);
  			    	replyListView.setAdapter(commendListAdapter);
  			    	HashMap<String, String> tmp = img_url.get(currentIndex);
  			    	tmp.put("expanded", "1");
  			    	img_url.set(currentIndex, tmp);
  			    }else{
  		  	        InfoToast.makeText(mContext, "发送失败", Gravity.CENTER, Toast.LENGTH_LONG).show();
  			    }
  			    break;
  		     case 1:
  			    // The count is parsed from the row map and incremented, so "7" becomes 8. The new
  			    // count is saved in both the map and FlowPhotobase, and praised is set to "1". A
  			    // non-numeric count makes parseInt throw.
  			    if(response.success){
  			    	HashMap<String, String> tmp = img_url.get(currentIndex);
  			    	int p_num = Integer.parseInt(tmp.get("collect_num"));
  			    	p_num++;
  			    	tmp.put("collect_num", "" + p_num);
  			    	tmp.put("praised", "1");
  			    	img_url.set(currentIndex, tmp);
  			    	
  			    	String pic_id = tmp.get("pic_id").toString();
  			    	flowPhotobase.UpdatePraiseNumber(pic_id, p_num);
	  	            
	  	            notifyDataSetChanged();
  			    }
  			    break;
  		     case 2:
  			    // Follow and unfollow replace img_url with a fresh list from FlowPhotobase, so the
  			    // rows show the follow state stored there.
  			    if(response.success){
  				    flowPhotobase.UpdateFollowState(selectNumber, true);
					img_url = flowPhotobase.GetAllImageList();
					notifyDataSetChanged();
  			    }
  			    break;
  		     case 3:
  			    if(response.success){
  				    flowPhotobase.UpdateFollowState(selectNumber, false);
					img_url = flowPhotobase.GetAllImageList();
					notifyDataSetChanged();
  			    }
  			    break;
  		  }
  	  }
    };
    
    // The handler of one request: it keeps the ActionID, currentIndex, selectNumber and
    // replyListView set for that request and gives them back to myhandler with its reply.
    private Handler replyHandler(){
    	// The snapshot is taken when replyHandler is called, so callers must set these four fields
    	// first.
    	final int action = ActionID, index = currentIndex;
    	final String number = selectNumber;
    	final MyCommendListView listView = replyListView;
    	return new Handler() {
    		public void handleMessage(Message msg) {
    			ActionID = action;
    			currentIndex = index;
    			selectNumber = number;
    			replyListView = listView;
    			myhandler.handleMessage(msg);
    		}
    	};
    }
    
   // Keeps the first character and masks the rest with '*'
   private String StringFormatter(String str)
   { 
      // str must not be empty, since charAt(0) throws otherwise; "abcd" gives "a***", one star for
      // each remaining character.
      String result = ""; 
      result += str.charAt(0); 
      for(int i = 1; i < str.length(); i++){  
         result += "*";  
      }
      return result;
   }
}
