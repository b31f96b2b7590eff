/*
 * Callback run when the user accepts the update prompt in UpdateConfirmDialog.
 */
package com.example.MobilePhotokx;

public interface UpdateListener {
	public void openUpdateDialog();
}
