/*
 * Shows text messages through one static custom toast: each request cancels the previous one,
 * builds a new toast from a custom layout centered on screen, then sets its duration and shows it.
 */
package com.pelverix.pdf.reader.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverix.pdf.reader.R;

/**
 * toast提示工具类
 */
public class ToastUtils extends Toast {
	private LinearLayout toastView;
	private static ToastUtils toast;

	public ToastUtils(Context context) {
		super(context);
	}

	/***
	 * Cancels the current toast and builds a new centered one with the custom layout.
	 *
	 */
	public static void InitToast(Context context, CharSequence s) {


		// Cancelling first keeps only one message on screen, since the static field is overwritten
		// just below.
		ToastUtils.cancleToast();

		ToastUtils.toast = new ToastUtils(context);

		LayoutInflater inflate = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = inflate.inflate(R.layout.view_toast_1, null);

		TextView toast_text = (TextView) v.findViewById(R.id.title_tv);

		toast_text.setText(s);
		ToastUtils.toast.setView(v);
		ToastUtils.toast.setGravity(Gravity.CENTER_VERTICAL
				| Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	public static void cancleToast() {
		// Nothing happens when no toast has been created yet.
		if (ToastUtils.toast != null) {

			ToastUtils.toast.cancel();
		}
	}

	@Override
	public void cancel() {
		super.cancel();
	}

	/**
	 *
	 * 显示Toast
	 *
	 * @param context
	 *            上下文
	 * @param text
	 *            显示内容
	 * @param duration
	 *            显示时长
	 *
	 */
	public static void showToast(Context context, CharSequence text,
								 int duration) {

		ToastUtils.InitToast(context, text);
		// Only a duration of exactly 1 gives the long display; 0 or any other number gives the
		// short one.
		if (duration == 1)
			ToastUtils.toast.setDuration(Toast.LENGTH_LONG);
		else
			ToastUtils.toast.setDuration(Toast.LENGTH_SHORT);
		ToastUtils.toast.show();

	}

	@Override
	public void show() {
		super.show();
	}
}
