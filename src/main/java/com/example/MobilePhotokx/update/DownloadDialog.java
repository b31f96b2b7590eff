/*
 * Shows a progress dialog and streams the APK at apkUrl to a file on a background thread. Progress
 * goes to a Handler that updates the bar on the thread that built this object. On success the
 * handler dismisses the dialog and opens the file with the package installer; on failure it
 * dismisses it and shows a toast. The two threads share interceptFlag, set by the dialog's cancel
 * listener, and apkFile, which is written before DOWN_OVER is sent. showDialog shows the inner
 * dialog, not this one.
 */
package com.example.MobilePhotokx.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.contants.UIToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new APK from apkUrl with a progress bar, then hands it to the package installer.
 * Cancelling the dialog (back key) stops the download.
 */
public class DownloadDialog extends Dialog {

	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_FAIL = 3;

	private Activity mActivity;
	private Dialog dialog;
	private String apkUrl;
	private ProgressBar update_progress;
	private TextView progress_text;
	private File apkFile;
	/**
	 * Set when the dialog is cancelled; the download loop stops at the next block.
	 */
	private volatile boolean interceptFlag = false;

	public DownloadDialog(Activity activity, String apkUrl) {
		super(activity);
		this.mActivity = activity;
		this.apkUrl = apkUrl;

		// This is the window actually shown: styled by mask_dialog and holding update_layout.
		dialog = new Dialog(activity, R.style.mask_dialog);
		LinearLayout popView = (LinearLayout) LayoutInflater.from(activity)
				.inflate(R.layout.update_layout, null);
		update_progress = (ProgressBar) popView.findViewById(R.id.update_progress);
		progress_text = (TextView) popView.findViewById(R.id.tv_info);
		update_progress.setMax(100);

		// Touching outside does not cancel it; only the back key does, and that goes through the
		// cancel listener.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(popView);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				interceptFlag = true;
			}
		});
	}

	/**
	 * Each call starts a new download thread.
	 */
	public void showDialog() {
		dialog.show();
		new Thread(downApkRunnable).start();
	}

	/**
	 * Built with the no-argument Handler, so it runs on the looper of the thread constructing this
	 * dialog. The view updates here need that thread to be the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				update_progress.setProgress(msg.arg1);
				progress_text.setText(msg.arg1 + "%");
				break;
			case DOWN_OVER:
				dialog.dismiss();
				installApk();
				break;
			case DOWN_FAIL:
				dialog.dismiss();
				UIToast.showToast(mActivity, "下载失败", Gravity.CENTER);
				break;
			}
		}
	};

	private Runnable downApkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				File dir;
				// Uses shared storage when it is mounted, and the app's private files dir
				// otherwise.
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					dir = new File(Environment.getExternalStorageDirectory(), "MobilePhotokx");
				} else {
					dir = mActivity.getFilesDir();
				}
				if (!dir.exists()) {
					dir.mkdirs();
				}
				apkFile = new File(dir, "MobilePhotokx.apk");

				URL url = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				// getContentLength is -1 when the server sends no length.
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(apkFile);

				int count = 0;
				int lastProgress = -1;
				byte[] buf = new byte[4096];
				int numread;
				// interceptFlag is checked before every 4096-byte read, so a cancel stops the
				// download within one block.
				while (!interceptFlag && (numread = is.read(buf)) != -1) {
					fos.write(buf, 0, numread);
					count += numread;
					// Without a Content-Length the bar stays at 0 until the end.
					if (length > 0) {
						// Widened to long before multiplying, because 30,000,000 bytes times 100
						// would overflow an int. For 1,024,000 of 4,096,000 bytes this gives 25.
						int progress = (int) (((long) count * 100) / length);
						// Sent only when the whole percent changes, so at most 101 progress
						// messages go out.
						if (progress != lastProgress) {
							lastProgress = progress;
							mHandler.obtainMessage(DOWN_UPDATE, progress, 0).sendToTarget();
						}
					}
				}
				fos.close();
				is.close();
				conn.disconnect();

				// A cancelled download deletes the partial file and sends nothing, since
				// cancelling already dismissed the dialog.
				if (interceptFlag) {
					apkFile.delete();
				} else if (count == 0) {
					mHandler.sendEmptyMessage(DOWN_FAIL);
				} else {
					// The installer runs as another app, so a copy in the private files dir must be
					// readable by everyone.
					apkFile.setReadable(true, false);
					mHandler.sendEmptyMessage(DOWN_OVER);
				}
			} catch (Exception e) {
				Log.e("update", e.toString());
				// An error that follows a cancel stays silent.
				if (!interceptFlag) {
					mHandler.sendEmptyMessage(DOWN_FAIL);
				}
			}
		}
	};

	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// The installer intent is started as a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mActivity.startActivity(intent);
	}
}
