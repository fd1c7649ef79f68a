/*
 * Shows a titled list of strings on the UI thread, blocks the caller until the dialog closes, and
 * returns the tapped index or throws CancelException.
 */
package com.tellafen.crypto.imp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.tellafen.crypto.exception.CancelException;

import java.util.concurrent.CountDownLatch;

/**
 * 从列表中选择一项的对话框，供证书和设备选择使用
 */
class ListSelect {
	static int select(final Context context, final String title, final String[] items) throws CancelException {
		// The value -1 marks no selection, and a tap stores the item's index, so tapping the third
		// item gives 2.
		final int[] selected = { -1 };
		UIThread.showAndWait(new UIThread.Show() {
			public void show(final CountDownLatch done) {
				new AlertDialog.Builder(context).setTitle(title)
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								selected[0] = which;
							}
						}).setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								done.countDown();
							}
						}).show();
			}
		});
		// A dialog closed without any tap leaves -1, and that becomes CancelException.
		if (selected[0] < 0) {
			throw new CancelException();
		}
		return selected[0];
	}
}
