package com.example.MobilePhotokx.adapter;

import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.DeleteConfirmDialog;
import com.example.MobilePhotokx.DeleteListener;
import com.example.MobilePhotokx.database.NetworkPhotoBase;
import com.example.MobilePhotokx.soaptool.DeletePictureOrDownload;

/**
 * The URL, list position and number are fixed when the dialog is created, and deletion acts on
 * them.
 */
class PictureDeleteListener implements DeleteListener {

	PictureDeleteListener(ImportDetailAdapter adapter, String oldUserMessage, int oldIndex, String oldNumber,
			DeleteConfirmDialog oldDialog) {
		this.adapter = adapter;
		this.picUrl = oldUserMessage;
		this.position = oldIndex;
		this.userNumber = oldNumber;
		this.deleteConfirmDialog = oldDialog;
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
				// Uses the position captured at construction, not the adapter's current selection.
				adapter.getImageUrls().remove(position);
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
