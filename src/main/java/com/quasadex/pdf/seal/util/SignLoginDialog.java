/*
 * Asks for an authorization password and compares its MD5 hex digest with the expected digest
 * passed to the constructor, blocking the caller until a button is pressed. showDialog runs a
 * nested Looper.loop on the current thread. Both buttons pass the stored digest to endDialog,
 * which keeps the dialog open on a mismatch. Otherwise it stores the result and posts a message
 * whose handler throws to end the loop. onCreate must have run before showing, and only the
 * four-argument constructor runs it.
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
import com.tellafen.crypto.Device;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignLoginDialog extends Dialog {

	private int dialogResult;

	private static final int BTN_CANCEL = 0;
	private static final int BTN_OK = 1;
	private Handler mHandler = null;

	private TextView mErrorMsg; // 错误信息

	private String mDialogTitle = "对话框标题"; // 对话框标题
	private String mErrorMessage = null;
	private Device mDevice = null;
	/**
	 * Expected password as a lowercase hex MD5, matching StringToMd5's output; the comparison in
	 * endDialog is case-sensitive.
	 */
	private String cpwd = "";

	public EditText mPasswd; // 密码

	private Context mContext;

	public SignLoginDialog(Context context) {
		super((Activity) context, R.style.dialog_0);
		this.setOwnerActivity((Activity) context);
		mContext = context;
	}
	
	public SignLoginDialog(Context context, String dialogTitle, String pwd, String errorMsg) {
		super((Activity) context, R.style.dialog_0);
		this.setOwnerActivity((Activity) context);
		mContext = context;

		mDialogTitle = dialogTitle;
		mErrorMessage = errorMsg;
		cpwd = pwd;
		// Builds the views now; the one-argument constructor leaves mPasswd and mErrorMsg unset.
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
		View v = inflater.inflate(R.layout.seal_sign_login, null);
		LinearLayout layout1 = (LinearLayout) v.findViewById(R.id.seal_sign_layout_id);

		// 对话框标题
		TextView title = (TextView) v.findViewById(R.id.seal_sign_title);
		title.setText(mDialogTitle);

		// 密码输入框
		mPasswd = (EditText) v.findViewById(R.id.seal_sign_passwd);
		this.setContentView(layout1, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		this.setCanceledOnTouchOutside(false);
		this.setCancelable(false);
		// 确认按钮
		View btn_ok = findViewById(R.id.seal_sign_button_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View paramView) {
				endDialog(BTN_OK, cpwd);

			}
		});

		// 取消按钮
		View btn_cancel = findViewById(R.id.seal_sign_button_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View paramView) {
				endDialog(BTN_CANCEL, cpwd);
			}
		});

		// 错误提示信息
		mErrorMsg = (TextView) v.findViewById(R.id.seal_sign_error_msg);
		mErrorMsg.setText("");
		// A non-null errorMsg disables input and OK, so only Cancel can close the dialog.
		if (mErrorMessage != null) {
			mErrorMsg.setVisibility(View.VISIBLE);
			mErrorMsg.setText(mErrorMessage);
			
			mPasswd.setEnabled(false);

			View btnOk = findViewById(R.id.seal_sign_button_ok);
			btnOk.setEnabled(false);
		}

	}

	public void endDialog(int dialogResult, String cpwd) {
		if (BTN_OK == dialogResult) {
			String pwd = mPasswd.getText().toString();
			// Only OK checks the password; Cancel closes without checking.
			if (!StringToMd5(pwd).equals(cpwd)) {
				mErrorMsg.setText("授权密码错误，请确认后重新输入");
				// A mismatch returns before dismiss and sendMessage, so the dialog and the
				// caller's loop stay active for another try.
				return;
			}

		}
		this.dismiss();
		this.setDialogResult(dialogResult);
		Message m = mHandler.obtainMessage();
		mHandler.sendMessage(m);
	}

	public static String StringToMd5(String psw){
        try {
            //指定摘要算法类型
            MessageDigest digest=MessageDigest.getInstance("MD5");
            //将字符串转换成UTF-8字节数据，然后计算摘要
            byte[] bs=digest.digest(psw.getBytes("UTF-8"));
            //循环遍历bs，生成32位十六进制字符串
            StringBuffer stringBuffer=new StringBuffer();
            for(byte b:bs){
                // Masking makes the byte unsigned, and toHexString then gives one or two lowercase
                // digits: 0x0a becomes "a" and is padded to "0a", and -1 becomes "ff".
                int i=b&0xff;
                //int类型的i需要转换成一个16进制的字符串
                String hexString=Integer.toHexString(i);
                if (hexString.length()==1) {
                    //不足两位时前面补0
                    hexString="0"+hexString;
                }
                stringBuffer.append(hexString);
            }
            // 16 digest bytes at two digits each give a 32-character string.
            return stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }catch (UnsupportedEncodingException e) {
            return "";
        }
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
		// Bound to the calling thread's Looper; throwing from handleMessage is what breaks out of
		// the Looper.loop below.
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
			// Blocks here while still dispatching this thread's messages, so the dialog's buttons
			// work; the catch swallows the handler's exception and the stored result is returned.
			Looper.loop();
		} catch (RuntimeException e2) {
		}
		return this.dialogResult;
	}

	public void setContext(Context context) {
		this.mContext = context;
	}

}
