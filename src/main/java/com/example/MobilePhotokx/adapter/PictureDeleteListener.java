package com.example.MobilePhotokx.adapter;

import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.DeleteConfirmDialog;
import com.example.MobilePhotokx.DeleteListener;
import com.example.MobilePhotokx.database.NetworkPhotoBase;
import com.example.MobilePhotokx.soaptool.DeletePictureOrDownload;

/**
 * The URL, list position and number are fixed when the dialog is created. Deletion acts on the
 * URL and number, and finds the list row by the URL.
 */
class PictureDeleteListener implements DeleteListener {

	PictureDeleteListener(ImportDetailAdapter adapter, String picUrl, int position, String userNumber,
			DeleteConfirmDialog deleteConfirmDialog) {
		this.adapter = adapter;
		this.picUrl = picUrl;
		this.position = position;
		this.userNumber = userNumber;
		this.deleteConfirmDialog = deleteConfirmDialog;
	}

	private final ImportDetailAdapter adapter;
	private final String picUrl;
	private final int position;
	private final String userNumber;
	private final DeleteConfirmDialog deleteConfirmDialog;

	@Override
	public void deleteUser() {
		// The database row and list entry are removed only when DeletePictureOrDownload posts a
		// message to this handler.
		Handler myHandler = new Handler() {
			public void handleMessage(Message msg) {
				NetworkPhotoBase networkPhotoBase = new NetworkPhotoBase(adapter.mContext);
				networkPhotoBase.deletePic(picUrl);
				// Removes the row of picUrl, wherever earlier removals have moved it since the
				// position was captured.
				for (int i = adapter.getImageUrls().size() - 1; i >= 0; i--)
					if (picUrl.equals(adapter.getImageUrls().get(i).get("pic_url")))
						adapter.getImageUrls().remove(i);
				adapter.notifyDataSetChanged();

			}
		};
		DeletePictureOrDownload dpd = new DeletePictureOrDownload(adapter.getMachineId(), userNumber, picUrl, 1,
				myHandler);
		dpd.start();
		// The dialog closes right away, before the delete result comes back.
		deleteConfirmDialog.hidDialog();

	}
}
