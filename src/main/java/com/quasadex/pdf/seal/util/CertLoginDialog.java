/*
 * Prompts for a certificate password and logs into a crypto device for the Login callback,
 * blocking until a button is pressed. login stores the device and container and calls showDialog,
 * which shows the dialog and runs a nested Looper.loop on the current thread. endDialog tries the
 * login and keeps the dialog open on failure. Otherwise it stores the result and posts a message
 * whose handler throws to end that loop. Only the four-argument constructor runs onCreate, which
 * must happen before showing.
 */
package com.quasadex.pdf.seal.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artifex.mupdf.R;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Login;
import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;

public class CertLoginDialog extends Dialog implements Login {

	private int dialogResult;

	private static final int BTN_CANCEL = 0;
	private static final int BTN_OK = 1;
	/**
	 * Created anew in each showDialog call and bound to the calling thread's Looper; endDialog
	 * posts to it to end the wait.
	 */
	private Handler mHandler = null;

	private TextView mErrorMsg; // 错误信息

	private String mDialogTitle = "对话框标题"; // 对话框标题
	private String mErrorMessage = null;
	private String mCertName = "证书名称";
	private Device mDevice = null;
	private Container mContainer = null;

	public EditText mPasswd; // 密码

	private Context mContext;

	public CertLoginDialog(Context context) {
		super((Activity) context, R.style.dialog_0);
		this.setOwnerActivity((Activity) context);
		mContext = context;
	}
	
	public CertLoginDialog(Context context, String dialogTitle, String certName, String errorMsg) {
		super((Activity) context, R.style.dialog_0);
		this.setOwnerActivity((Activity) context);
		mContext = context;

		mDialogTitle = dialogTitle;
		mErrorMessage = errorMsg;
		mCertName = certName;
		onCreate();
	}

	public int getDialogResult() {
		return dialogResult;
	}

	public void setDialogResult(int dialogResult) {
		this.dialogResult = dialogResult;
	}


	/**
	 * 初始化对话框
	 */
	public void onCreate() {

		LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.seal_cert_login, null);
		LinearLayout layout1 = (LinearLayout) v.findViewById(R.id.seal_login_layout_id);

		// 对话框标题
		TextView title = (TextView) v.findViewById(R.id.seal_login_title);
		title.setText(mDialogTitle);

		// 证书名称
		TextView name = (TextView) v.findViewById(R.id.seal_login_name);
		name.setText(mCertName);

		// 密码输入框
		mPasswd = (EditText) v.findViewById(R.id.seal_login_passwd);

		// The dialog's own findViewById calls below search this content view, so it must be set
		// before the buttons are looked up.
		this.setContentView(layout1, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		this.setCanceledOnTouchOutside(false);
		// With the back key and outside touches ignored, only the two buttons can end the nested
		// loop in showDialog.
		this.setCancelable(false);

		// 确认按钮
		View btn_ok = findViewById(R.id.seal_login_button_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View paramView) {
				endDialog(BTN_OK);

			}
		});

		// 取消按钮
		View btn_cancel = findViewById(R.id.seal_login_button_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View paramView) {
				endDialog(BTN_CANCEL);

			}
		});

		// 错误提示信息
		mErrorMsg = (TextView) v.findViewById(R.id.seal_login_error_msg);
		mErrorMsg.setText("");
		if (mErrorMessage != null) {
			mErrorMsg.setVisibility(View.VISIBLE);
			mErrorMsg.setText(mErrorMessage);

			mPasswd.setEnabled(false);

			View btnOk = findViewById(R.id.seal_login_button_ok);
			btnOk.setEnabled(false);
		}

	}

	/**
	 * 关闭对话框
	 * 
	 * @param dialogResult
	 *            对话框返回值
	 */
	public void endDialog(int dialogResult, String pwd) {
		// Same flow as endDialog(int), but it logs in with the given password instead of the field
		// and leaves PDFConstant.isCheckCert unchanged.
		if (BTN_OK == dialogResult) {
			// 登录证书
			try {
				if (null != mContainer)
				{
					mContainer.getDevice().login(pwd);
				}
				else 
				{
					mDevice.login(pwd);

				}
				FLog.d("登录成功");
			} catch (LoginException e) {
				mErrorMsg.setText(e.getMessageAndDetail());
				return;
			} catch (ConnectionException e) {
				mErrorMsg.setText(e.getMessageAndDetail());
				return;
			}
		}
		this.dismiss();
		this.setDialogResult(dialogResult);
		Message m = mHandler.obtainMessage();
		mHandler.sendMessage(m);
	}
	
	/**
	 * 关闭对话框
	 * 
	 * @param dialogResult
	 *            对话框返回值
	 */
	public void endDialog(int dialogResult) {
		if (BTN_OK == dialogResult) {
			// 登录证书
			try {
				String pwd = mPasswd.getText().toString();
				// A container's own device takes precedence; the bare device is used only when no
				// container was passed to login.
				if (null != mContainer)
				{
					mContainer.getDevice().login(pwd);
				}
				else 
				{
					mDevice.login(pwd);

				}
				FLog.d("登录成功");
				PDFConstant.isCheckCert = true;
			} catch (LoginException e) {
				// On a failed login the dialog stays open with the library's message so the user
				// can retry; nothing is posted, so the caller keeps waiting.
				mErrorMsg.setText(e.getMessageAndDetail());
				return;
			} catch (ConnectionException e) {
				mErrorMsg.setText(e.getMessageAndDetail());
				return;
			}
		}
		this.dismiss();
		this.setDialogResult(dialogResult);
		Message m = mHandler.obtainMessage();
		mHandler.sendMessage(m);
	}

	/**
	 * 显示对话框
	 * 
	 * @return 成功返回BTN_OK，失败返回BTN_CANCEL
	 */
	public int showDialog() {
		if (mHandler != null) {
			mHandler = null;
		}
		// The handler throws on purpose: that exception is what ends the Looper.loop call below.
		mHandler = new Handler() {
			public void handleMessage(Message mesg) {
				throw new RuntimeException();
			}
		};
		try {
			if (!super.isShowing()) {
				super.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			Looper.getMainLooper();
			// Runs this thread's message loop nested inside the call, so the dialog stays
			// responsive while the caller blocks here until the handler's RuntimeException is
			// caught.
			Looper.loop();
		} catch (RuntimeException e2) {
		}
		return this.dialogResult;
	}

	@Override
	public void setContext(Context context) {
		this.mContext = context;
	}


	@Override
	public void login(Device dev, Container cont) throws LoginException {

		mDevice = dev;
		mContainer = cont;

		// A Cancel result is reported to the crypto library as a LoginException wrapping
		// CancelException.
		if (BTN_OK != showDialog()) {
			throw new LoginException(new CancelException());
		}

	}

}
