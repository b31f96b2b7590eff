/*
 * Shows one remote picture full screen and offers share, save and delete actions for it. onCreate
 * reads the URL and origin flags from the intent extras, shows a placeholder image and downloads
 * the bytes on a background thread; the field handler then fits the decoded bitmap to the screen
 * through a matrix. onTouch drives one-finger drag and two-finger pinch zoom by rebuilding matrix
 * from savedMatrix, and passes each event on to a GestureDetector: a tap hides the action bar or
 * closes the activity, and a long press slides the bar in. Sharing first downloads a local copy
 * and stores its path in img_str, which starts equal to path, so later shares reuse that copy;
 * delete removes the server copy, then the local record, and returns RESULT_OK with a "delete"
 * extra.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.contants.Util;
import com.example.MobilePhotokx.database.FlowPhotobase;
import com.example.MobilePhotokx.database.NetworkPhotoBase;
import com.example.MobilePhotokx.soaptool.DeleteFlowPicbyID;
import com.example.MobilePhotokx.soaptool.DeletePictureOrDownload;
import com.example.MobilePhotokx.soaptool.DownloadFlowPhoto;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.example.MobilePhotokx.tools.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Implements OnTouchListener itself so that onTouch receives every touch event on mImageView.
 */
public class ViewWebPictureActivity extends Activity implements View.OnTouchListener {
	/**
	 * Values for mode: DRAG is set on the first finger down, ZOOM only after a second finger lands
	 * far enough away, and NONE once any extra finger lifts.
	 */
	static final int DRAG = 1;
	static final int NONE = 0;
	static final int ZOOM = 2;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private LinearLayout action_bar;
	private Button btn_share,btn_save,btn_delete,btn_cancel,btn_back;
	private ImageView mImageView;
	private String path,sender,sender_number,id,machineID,myNumber;
	private DisplayImageOptions options;
	private FlowPhotobase flowPhotobase;
	private NetworkPhotoBase networkPhotoBase;
	private SharedPreferences sharedPreferences;
	private Context mContext;
	
	/**
	 * contentW and contentH are the display size read in onCreate. primaryW and primaryH are the
	 * bitmap's pixel size, set only when the handler receives message 1.
	 */
	private int  contentW,primaryW,primaryH,contentH;	//view width & height
	private GestureDetector gestureDetector;
	/**
	 * matrix is the transform shown on the image view. savedMatrix is its snapshot at the start of
	 * a gesture, and each move rebuilds matrix from it, so movements never compound across move
	 * events.
	 */
	private Matrix matrix = new Matrix();//放缩矩阵
    private Matrix savedMatrix = new Matrix();
    //模式  
 	int mode = NONE; 
    // 用于记录开始时候的坐标位置
    PointF start = new PointF();
    PointF mid = new PointF();
    
    //用于记录双指按下时的距离
    float oldDist = 1f;
    
    //记录数值变量
    private String SETTING_PREF = "Setting_Pref";
    private String myNumberKey = "my_number";
    private String androidIdKey = "my_androidId";
	private Bitmap bitmap;
	/**
	 * from_flow picks FlowPhotobase or NetworkPhotoBase and the matching delete call, and from_top
	 * hides the delete button. The true defaults only hold when the intent has no extras, because
	 * getBoolean returns false for a missing key.
	 */
	private boolean from_flow = true,from_top = true;
	private ProgressDialog progressDialog = null;
	/**
	 * Fit-to-screen scale that the handler computes once the bitmap has loaded.
	 */
	private float scaleMin =1f;
	
	 /**
	  * Built during construction on the main thread, so the download thread can hand off to the UI
	  * through sendEmptyMessage(1), which it sends only after decoding a non-null bitmap.
	  */
	 private Handler handler = new Handler(){  
	        public void handleMessage(Message msg) {  
	            switch (msg.what) {  
	                case 1:  
	                	
	                	
	                	primaryW = bitmap.getWidth();
	                	primaryH = bitmap.getHeight();
	                	
	                	// Picks the smaller ratio so the whole image fits. Example: a 1080x1920
	                	// screen and a 2000x1000 bitmap give scaleX 0.54 and scaleY 1.92; 0.54 is
	                	// chosen, the image becomes 1080x540, offset_left is 0 and offset_top is
	                	// (1920-540)/2 = 690.
	                	float scaleX = (float)contentW / primaryW;
	                	float scaleY = (float)contentH / primaryH;
	                	float scalefinal;
	                	if(scaleX<scaleY)
	                		scalefinal = scaleX;
	                	else
	                		scalefinal = scaleY;
	                	
	                	float offset_left = ((float) contentW - scalefinal*primaryW)/2;
	                	float offset_top = ((float) contentH - scalefinal*primaryH)/2;
	                	mImageView.setImageBitmap(bitmap);
	                	// Scales first and translates second, so the offsets are applied in screen
	                	// pixels after scaling.
	                	matrix.postScale(scalefinal, scalefinal);
	                	matrix.postTranslate(offset_left, offset_top);
	                	scaleMin = scalefinal;
	                	// ImageView applies setImageMatrix only under ScaleType.MATRIX.
	                	mImageView.setScaleType(ImageView.ScaleType.MATRIX);
	                	mImageView.setImageMatrix(matrix);
	                    break;  
	                default:  
	                    break;  
	            }  
	        }  
	 }; 
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_single_pic);	
		// getExtras returns null when the intent carries no extras, and then every field below
		// keeps its default.
		Bundle bundle = this.getIntent().getExtras();
		if(bundle!=null)
		{
			path = bundle.getString("url");
			sender= bundle.getString("sender");
			sender_number = bundle.getString("sender_number");
			id = bundle.getString("id");
			from_flow = bundle.getBoolean("from_flow");
			from_top = bundle.getBoolean("from_top");
		}
		
		mContext = this;
		sharedPreferences = this.getSharedPreferences(SETTING_PREF,
				Context.MODE_PRIVATE);
		machineID = sharedPreferences.getString(androidIdKey, "");
		myNumber = sharedPreferences.getString(myNumberKey, "");
		// The share methods compare img_str with path to decide whether a local copy must be
		// downloaded first.
		img_str = path;
		if (from_flow) {
			flowPhotobase = new FlowPhotobase(this);
		}else{
			networkPhotoBase = new NetworkPhotoBase(this);
		}
		
		//屏幕以及控件信息
		 contentW = getWindowManager().getDefaultDisplay().getWidth();
		 contentH = getWindowManager().getDefaultDisplay().getHeight();
		
		mImageView = (ImageView) findViewById(R.id.imgView);
		action_bar = (LinearLayout) findViewById(R.id.action_panel);
		btn_share= (Button) findViewById(R.id.btn_share);
		btn_save= (Button) findViewById(R.id.btn_save);
		btn_delete= (Button) findViewById(R.id.btn_delete);
		btn_cancel= (Button) findViewById(R.id.btn_cancel);
		btn_back = (Button) findViewById(R.id.btn_back);
		// CENTER shows the placeholder at its own size until the handler switches the view to
		// MATRIX.
		mImageView.setScaleType( ImageView.ScaleType.CENTER);
		if(from_top){
			btn_delete.setVisibility(View.GONE);
		}
		// The bar starts hidden; a long press reveals it, and cancel or a tap hides it again.
		action_bar.setVisibility(View.INVISIBLE);
		btn_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShowShareMethodDialog();
			}
		});
		btn_save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SavePicture();
			}
		});
		
		btn_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DeletePicture();
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				action_bar.setAnimation(AnimationUtils.loadAnimation(ViewWebPictureActivity.this, R.anim.slide_out_to_bottom));
				action_bar.setVisibility(View.INVISIBLE);
			}
		});
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});


	
	 Matrix mt = mImageView.getImageMatrix();
	//把Matrix传递给ImageView
	 mImageView.setImageMatrix(mt);
	 mImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loading));
	 mImageView.setOnTouchListener(this);
	 mImageView.setLongClickable(true);
	 
	 // onTouch returns this detector's result for every event. onDown returns true so the detector
	 // keeps tracking the gesture and can still report taps and long presses.
	 gestureDetector = new GestureDetector(this,new GestureDetector.OnGestureListener() {
	
	@Override
	public boolean onDown(MotionEvent event) { 
		return true; 
	}
	
	@Override
	public void onShowPress(MotionEvent event) { 
	} 
	
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// A tap first dismisses a visible action bar; a tap while the bar is hidden closes the
		// viewer.
		if (action_bar.isShown()) {
			action_bar.setAnimation(AnimationUtils.loadAnimation(ViewWebPictureActivity.this, R.anim.slide_out_to_bottom));
			action_bar.setVisibility(View.INVISIBLE);
		}else{
			finish();
		}
		
		return true;
	} 
	
	@Override
	public boolean onScroll(MotionEvent e1,
	MotionEvent e2, float distanceX, float distanceY) { 
		return true; 
	}
	
	@Override
	public void onLongPress(MotionEvent event) { 
		action_bar.setAnimation(AnimationUtils.loadAnimation(ViewWebPictureActivity.this, R.anim.slide_in_from_bottom));
		action_bar.setVisibility(View.VISIBLE);
	} 
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) { 
		return true; 
	} 
	}); 
	 
	        // Android forbids network access on the main thread, so the download runs here. All
	        // bytes are read into memory so they can be decoded again at a coarser sample size.
	        new Thread(new Runnable() {  
	            @Override  
	            public void run() {  
	                try {  
	                    URL url = new URL(path);  
	                    HttpURLConnection conn = (HttpURLConnection) url  
	                            .openConnection();  
	                    conn.setRequestMethod("GET");  
	                    // The read times out after 5 s. An IOException is only printed, and the
	                    // placeholder stays on screen.
	                    conn.setReadTimeout(5000);  
	                    InputStream inputStream = conn.getInputStream();  
	                    byte[] bt = readInputStream(inputStream);  
	                    // The divisor is 1024*1000. For example, 1.5 MB of data starts decoding at
	                    // inSampleSize 2, half the width and height.
	                    float sizeMB = (float)bt.length / (1024*1000);
	                    
	                    // 图片大于1M时先以一半尺寸解码  
	                    int scale = 1;  
	                    if(sizeMB>1)
	                    	scale = 2;
	                    // Each pass decodes at the current sample size and exits on a non-null
	                    // result. A null result or an OutOfMemoryError raises scale by one, and
	                    // continue jumps to the while test. The loop stops before 4, so the tries
	                    // are 1, 2, 3, or 2, 3 for large files.
	                    do {  
	                        try {  
	                            InputStream input = new ByteArrayInputStream(bt);
	                            BitmapFactory.Options options = new BitmapFactory.Options();
	                            options.inSampleSize=scale;
	                            SoftReference reference = new SoftReference(  
	                                    BitmapFactory.decodeStream(  
	                                            input, null, options));  
	                            bitmap = (Bitmap) reference.get();  
	                            // 解码成功则退出  
	                            if (bitmap != null) {  
	                                break;  
	                            }  
	                        } catch (java.lang.OutOfMemoryError e) {  
	                            // 空间不够，则增加options.inSampleSize的大小  
	                            scale++;  
	                            continue;  
	                        }  
	                        scale++;  
	                    } while (scale < 4);  
	                    // If every decode failed, no message is sent and the placeholder remains.
	                    if (bitmap != null) {  
	                        handler.sendEmptyMessage(1);  
	                    }  
	                } catch (IOException e) {  
	                    e.printStackTrace();  
	                }  
	            }  
	        }).start(); 	
 
	
	//initialize Progress Dialog
	progressDialog = new ProgressDialog(this);
	progressDialog.setTitle("拼命传送图片ing");
	regToWx(); //RegisteWechat
	// Created here because the share dialog's Weibo branch calls it.
	mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");

	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, so an empty stream yields an
	 * empty array. The input stream itself is not closed here.
	 */
	public static byte[] readInputStream(InputStream inputStream)  
            throws IOException {  
        byte[] buffer = new byte[1024];  
        int len = 0;  
        ByteArrayOutputStream bos = new ByteArrayOutputStream();  
        while ((len = inputStream.read(buffer)) != -1) {  
            bos.write(buffer, 0, len);  
        }  
        bos.close();  
        return bos.toByteArray();  
    } 
 
	// 分享照片入口方法 **************************************start
	private void ShowShareMethodDialog(){
		ShareToolDialog liteDialog = new ShareToolDialog(this);
		 ShareToolDialog.DialogListener listener = new ShareToolDialog.DialogListener() {
			
			@Override
			public void SharePhotoByIndex(int index) {
				switch (index) {
				case 0:
	                // 未安装微博客户端时注册下载监听
	                if(!mWeiboShareAPI.isWeiboAppInstalled()){
	                	mWeiboShareAPI.registerWeiboDownloadListener(new IWeiboDownloadListener() { 
							@Override
							public void onCancel() {
								
							}                     
	                	});
	                }
	                        
	                // 检查微博客户端环境是否正常，如果未安装微博，弹出对话框询问用户下载微博客户端
	                if(mWeiboShareAPI.checkEnvironment(true)){
	                	// 当微博sdk可用时,注册到新浪微博
	                	mWeiboShareAPI.registerApp();
	                	// 将图片发出去
	                	sendMultiMessage(false,  true, false, false, false,  false);
	                } 
					break;
				case 1:
					// If WeChat is not installed, the tap does nothing and no message is shown.
					if(wxApi.isWXAppInstalled()) //判断微信是否安装
						wechatShare(0);
					break;
				case 2:
					if(wxApi.isWXAppInstalled()) //判断微信是否安装
						wechatShare(1);
					break;
				default:
					break;
				}
			}
		};
		liteDialog.setListener(listener);
		liteDialog.OpenDialog();
	}
	//分享照片入口方法********************************************* end
	
	
	

	//Share to wechat **************************************start
	private IWXAPI wxApi;
	private Bitmap thumb_bitmap;
	private int THUMB_SIZE = 150 ; //wechat thumb
	private String img_str="";
	private String label_str="";
	/**
	 * Creates the WeChat API and registers the app id; onCreate calls it so wxApi is ready before
	 * any share.
	 */
	private void regToWx(){
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
	}
	
	/**
	 * 用于区分分享
	 * @param wechatType
	 *
	 */
	private void wechatShare(final int wechatType) {
			progressDialog.show();
			if(img_str.equals(path)){
				Handler handler_download=new Handler(){
					@Override
					public void handleMessage(Message msg) {
						Bundle b=msg.getData();
						int res=b.getInt("success");
						switch (res) {
						case 0:
							UIToast.showToast(mContext, "啊呀，图片有点肥");
							break;
						case 1:
							img_str=b.getString("path");
							sendReqToWeiXin(wechatType);
							break;
						case -1:
							UIToast.showToast(mContext, "啊呀，图片有点肥");
							break;
						}
					}
				};
				DownloadFlowPhoto downloadFlowPhoto=new DownloadFlowPhoto(sender, path, mContext.getContentResolver(), handler_download);
				downloadFlowPhoto.start();
			}else {
				sendReqToWeiXin(wechatType);
			}
		
	}
	
	/**
	 * Builds an image message from the local file. The thumbnail loop decodes the file, scales it
	 * to thumbSize wide with the same aspect ratio and compresses it, shrinking by 50 px until the
	 * bytes fit in 32 KB. Example: a 3000x2000 file gives 150x100, then 100x66.
	 */
	private void sendReqToWeiXin(int wechatType){
		WXImageObject imgObj = new WXImageObject();
		imgObj.imagePath = img_str;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		int thumbSize = THUMB_SIZE;
		do {
			Bitmap bmp = BitmapFactory.decodeFile(img_str);
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, thumbSize, thumbSize * bmp.getHeight() / bmp.getWidth(),
					true);
			bmp.recycle();
			byte[] bys = Util.bmpToByteArray(thumbBmp, true);
			msg.thumbData = bys;
			thumbSize -= 50;
		} while (msg.thumbData.length > 32 * 1024); //根据缩略图大小缩小尺寸 
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Produces a tag such as "imgshareappdata" followed by the current milliseconds.
		req.transaction = buildTransaction("imgshareappdata");
		req.message = msg;
		req.scene = wechatType;
		progressDialog.dismiss();
		wxApi.sendReq(req);
		
	}
	
	/**
	 * Appends the current milliseconds to type, or returns only the milliseconds when type is
	 * null.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	} 
	
	//share to wechat ********************************end*
	
	
	//Share To Sina*******************************************Start
	/**
	 * 微博微博分享接口实例
	 */
	private IWeiboShareAPI  mWeiboShareAPI ;

	/**
	 * 第三方应用发送请求消息到微博，唤起微博分享界面。
	 */
	private void sendMultiMessage(boolean hasText, boolean hasImage, boolean hasWebpage,
	        boolean hasMusic, boolean hasVideo, boolean hasVoice) {
	    	// Only the image flag is acted on. It follows the same download-then-send pattern as
	    	// wechatShare, but without the progress dialog.
	    	if (hasImage) {
	    		if (img_str.equals(path)) {
	    			Handler handler_download=new Handler(){
	    				@Override
	    				public void handleMessage(Message msg) {
	    					Bundle b=msg.getData();
	    					int res=b.getInt("success");
	    					switch (res) {
	    					case 0:
	    						UIToast.showToast(mContext, "啊呀，图片有点肥");
	    						break;
	    					case 1:
	    						img_str=b.getString("path");
	    						sendReqToWeibo();
	    						break;
	    					case -1:
	    						UIToast.showToast(mContext, "啊呀，图片有点肥");
	    						break;
	    					}

	    				}
	    			};
	    			DownloadFlowPhoto downloadFlowPhoto=new DownloadFlowPhoto(sender, path, mContext.getContentResolver(), handler_download);
	    			downloadFlowPhoto.start();
	    		}else {
	    			sendReqToWeibo();
	    		}
			}
	    	
	   }
	/**
	 * Sends a single-image message that points at the local file in img_str, tagged with the
	 * current milliseconds.
	 */
	private void sendReqToWeibo(){
			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		
					// 设置分享的内容为单图分享
					
					ImageObject imageObject = new ImageObject();
					imageObject.imagePath = img_str;
					weiboMessage.imageObject = imageObject;
					SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
					request.transaction = String.valueOf(System.currentTimeMillis());
					request.multiMessage = weiboMessage;
					
				mWeiboShareAPI.sendRequest(request);
		}
		
		
	//Share to sina***********************************
	
	
	private void SavePicture(){
		mContext = this;
		Handler handler_download=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Bundle b=msg.getData();
				int res=b.getInt("success");
				switch (res) {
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
		DownloadFlowPhoto downloadFlowPhoto=new DownloadFlowPhoto(sender, path, mContext.getContentResolver(), handler_download);
		downloadFlowPhoto.start();
	}
	
	/**
	 * For flow pictures, the local record is removed and the activity finishes only when the SOAP
	 * response reports success. For network pictures, any reply from the delete call removes the
	 * local record by path and finishes. Both paths return RESULT_OK with delete=true.
	 */
	private void DeletePicture(){
		if (from_flow) {
			Handler handler = new Handler(){
	        	@Override
	        	public void handleMessage(Message msg){
	        	Bundle b=msg.getData();
				 GetResponse response = (GetResponse) b.get(AppConstants.SOAP_RESPONSE);
	        		if(response.success){
	        			flowPhotobase.DeleteRecord(id);
	        			Intent intent = new Intent();
	        			intent.putExtra("delete", true);
	        			setResult(Activity.RESULT_OK, intent);
	        			finish();
	        		}
	        	}
	        };
	        // number is empty when the sender is the user; otherwise it is the user's own number.
	        // For example, sender "A" and myNumber "B" send "B".
	        String number = sender_number;
	        if(sender_number.equals(myNumber))
	        	number ="";
	        else
	        	number = myNumber;
	        
			DeleteFlowPicbyID deleteFlowPicbyID = new DeleteFlowPicbyID(id, number, handler);
			deleteFlowPicbyID.start();
		}else{
			Handler myHandler = new Handler()
	        {
	        	@Override
	        	public void handleMessage(Message msg){
	        		networkPhotoBase.deletePic(path);
					Intent intent = new Intent();
        			intent.putExtra("delete", true);
        			setResult(Activity.RESULT_OK, intent);
        			finish();

	        	}
	        };
			DeletePictureOrDownload deletePictureOrDownload = new DeletePictureOrDownload(machineID, sender_number, path, 1, myHandler);
			deletePictureOrDownload.start();  
		}
	}
	
	
	@Override
	    public boolean onTouch(View view, MotionEvent event) {
		if(event.getActionMasked()==MotionEvent.ACTION_POINTER_UP)	{
			Logger.d("Infor","多点操作");
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN://手指按下  
			// Picks up the view's current transform, including the fit applied by the handler, so
			// a drag starts from what is on screen.
			matrix.set(mImageView.getImageMatrix());
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			Logger.d("Infor", "触摸了...");  
			mode = DRAG;  
			break;  
		case MotionEvent.ACTION_POINTER_DOWN://另一个手指按下  
        	// A pinch starts only when the fingers are more than 10 px apart, which keeps oldDist
        	// from being near zero before it is used as a divisor. saved_scale records the
        	// cumulative zoom at that moment.
        	oldDist = spacing(event);  
        	if (oldDist > 10f) {
            	Logger.d("Infor","oldDist"+oldDist);
        		savedMatrix.set(matrix);
        		saved_scale = scale_sum;
        		midPoint(mid, event);
        		mode = ZOOM;  
        	}  			
			break;
		case MotionEvent.ACTION_POINTER_UP://手指离开屏幕  
            // Lifting either finger of a pinch stops both zoom and drag until the next
            // first-finger down.
            mode = NONE;  
            
			break;
		case MotionEvent.ACTION_MOVE:
			// 是一个手指拖动 的事件
			if(mode == DRAG){
				// Rebuilds from the snapshot and translates by the total displacement since the
				// finger went down. For example, moving from (100,200) to (160,180) translates by
				// (60,-20).
				matrix.set(savedMatrix); //回到绽放前的那个值
				  		matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);// 从源点移动到目标点
					
			
					}
			// 两个手指触摸的时候 缩放逻辑
			else if(mode == ZOOM) {
				
					float newDist = spacing(event);
					
					if(newDist > 10f){
					
						matrix.set(savedMatrix); //回到原始状态，让后执行基础的 放缩操作
						// The factor is relative to the pinch's starting distance. For example,
						// oldDist 200 and newDist 300 give scale 1.5, and with saved_scale 1 this
						// makes scale_sum 1.5.
						float scale = newDist / oldDist;
						float original_scale = scale_sum;
						scale_sum = saved_scale * scale;
						if(scale_sum<scaleMin){
						}
						Logger.e("scale"+scaleMin, scale+" "+scale_sum );
						// While the image scaled by scale_sum fits the screen in either dimension,
						// the zoom pivots on the screen centre; otherwise it pivots on the finger
						// midpoint. Example: primaryW 2000, contentW 1080 and scale_sum 0.5 give
						// 1000 ≤ 1080, so the centre is used.
						if((primaryW*scale_sum <= contentW ) || (primaryH*scale_sum <= contentH )){ 
							float offsetA = ((float) contentW / (primaryW*original_scale));
							float offsetB = ((float) contentH / (primaryH*original_scale));
							matrix.postScale(scale, scale,contentW/2,contentH/2);
							
							
						}
						else {
							
							matrix.postScale(scale, scale, mid.x, mid.y);			
						}
					}
					
				}

			break;
		case MotionEvent.ACTION_CANCEL:
				break;
		default:
			break;
		}
        //设置ImageView的Matrix  
        mImageView.setImageMatrix(matrix);  
        return gestureDetector.onTouchEvent(event);
	
	}
	
	
	/** 
     * 计算两个触摸点之间的距离 
     * @param event 
     * @return 
     */  
    private float spacing(MotionEvent event) {  
        // Euclidean distance between pointers 0 and 1, so two pointers must be down. Example: dx
        // 30 and dy 40 give 50.
        float x = event.getX(0) - event.getX(1);  
        float y = event.getY(0) - event.getY(1);  
        return FloatMath.sqrt(x * x + y * y);  
    }  
      
    /** 
     * 计算两个触摸点的中点 
     * @param point 
     * @param event 
     */  
    private void midPoint(PointF point, MotionEvent event) {  
        // Averages the two pointer positions to get the zoom pivot.
        float x = event.getX(0) + event.getX(1);  
        float y = event.getY(0) + event.getY(1);  
        point.set(x / 2, y / 2);  
    } 
    /**
     * scale_sum is the cumulative pinch factor across gestures, and saved_scale is its value when
     * the current pinch began.
     */
    private float scale_sum =1f;
    private float saved_scale =1f;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
