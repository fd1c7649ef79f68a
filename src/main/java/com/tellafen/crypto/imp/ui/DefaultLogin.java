/*
 * Asks for the certificate PIN in a password dialog shown on the UI thread, blocks the calling
 * thread until that dialog closes, and then logs the device in with the entered text.
 */
package com.tellafen.crypto.imp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Login;
import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;

import java.util.concurrent.CountDownLatch;

/**
 * 输入用户密码登录设备的对话框
 */
public class DefaultLogin implements Login {
	private Context context;

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void login(Device device, Container container) throws LoginException, ConnectionException {
		// A one-element array lets the dialog callbacks on the UI thread hand the PIN back, and it
		// stays null unless the confirm button is pressed.
		final String[] pin = new String[1];
		UIThread.showAndWait(new UIThread.Show() {
			public void show(final CountDownLatch done) {
				final EditText input = new EditText(context);
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				new AlertDialog.Builder(context).setTitle("请输入证书密码").setView(input)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								pin[0] = input.getText().toString();
							}
						}).setNegativeButton("取消", null)
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								// Any dismissal, by either button or by backing out, releases the
								// waiting caller, and the confirm click has already stored the PIN
								// by then.
								done.countDown();
							}
						}).show();
			}
		});
		// Null means the dialog closed without confirming, whereas an empty PIN confirmed by the
		// user is still passed to the device.
		if (pin[0] == null) {
			throw new LoginException(new CancelException());
		}
		device.login(pin[0]);
	}
}
