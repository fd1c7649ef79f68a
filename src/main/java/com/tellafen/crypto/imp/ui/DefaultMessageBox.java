/*
 * Shows a modal dialog with the stored title, message and buttons on the UI thread and returns the
 * id of the button pressed. setMessage must come before doModal, because doModal reads only the
 * fields it set.
 */
package com.tellafen.crypto.imp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.tellafen.crypto.MessageBox;

import java.util.concurrent.CountDownLatch;

/**
 * 模态消息框；按钮id为 DialogInterface.BUTTON_POSITIVE(-1)、BUTTON_NEGATIVE(-2)
 */
public class DefaultMessageBox implements MessageBox {
	private Context context;
	private String title;
	private String message;
	private int[] buttons;

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void setMessage(String title, String message, int[] buttons) {
		this.title = title;
		this.message = message;
		this.buttons = buttons;
	}

	@Override
	public int doModal() {
		// Starts at BUTTON_NEGATIVE, so a dialog closed without any button press reports the
		// negative choice.
		final int[] result = { DialogInterface.BUTTON_NEGATIVE };
		UIThread.showAndWait(new UIThread.Show() {
			public void show(final CountDownLatch done) {
				DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result[0] = which;
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
				// Only the positive and negative ids add buttons and other values are ignored, so
				// an empty array gives a dialog with no buttons.
				for (int b : buttons) {
					if (b == DialogInterface.BUTTON_POSITIVE)
						builder.setPositiveButton("确定", click);
					else if (b == DialogInterface.BUTTON_NEGATIVE)
						builder.setNegativeButton("取消", click);
				}
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						// The caller is released on dismissal, after a button click has already
						// written its id into result.
						done.countDown();
					}
				}).show();
			}
		});
		return result[0];
	}
}
