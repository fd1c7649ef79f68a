/*
 * Shows a progress dialog that cannot be cancelled between beginProgress and endProgress, creating
 * it and dismissing it on the UI thread while the caller waits for each step.
 */
package com.tellafen.crypto.imp.ui;

import android.app.ProgressDialog;
import android.content.Context;

import com.tellafen.crypto.Progress;

import java.util.concurrent.CountDownLatch;

/**
 * 进度对话框，max为0时不显示进度值
 */
public class DefaultProgress implements Progress {
	private Context context;
	private ProgressDialog dialog;

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void beginProgress(final String title, final String message, final int max) {
		UIThread.showAndWait(new UIThread.Show() {
			public void show(CountDownLatch done) {
				dialog = new ProgressDialog(context);
				dialog.setTitle(title);
				dialog.setMessage(message);
				// A max of 0 makes the dialog indeterminate so no value is shown, which is what
				// HttpUtil passes when the content length is unknown.
				dialog.setIndeterminate(max == 0);
				dialog.setMax(max);
				dialog.setCancelable(false);
				dialog.show();
				// Counting down right after show releases the caller at once instead of waiting
				// for the dialog to close.
				done.countDown();
			}
		});
	}

	@Override
	public void endProgress() {
		// Without an earlier beginProgress the dialog is null, so nothing is dismissed.
		if (dialog == null)
			return;
		UIThread.showAndWait(new UIThread.Show() {
			public void show(CountDownLatch done) {
				dialog.dismiss();
				dialog = null;
				done.countDown();
			}
		});
	}
}
