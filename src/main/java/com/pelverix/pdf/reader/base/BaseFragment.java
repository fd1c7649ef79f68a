/*
 * Base for the reader's fragments, with empty initialisation hooks, a back-key hook the activity
 * asks first, and a reusable wait dialog and alert built on the host activity.
 */
package com.pelverix.pdf.reader.base;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * 阅读器页面的基类：初始化、返回键和等待/提示对话框
 */
public class BaseFragment extends Fragment implements View.OnClickListener {
	private ProgressDialog mWaitDialog;

	public void initView(View view) {
	}

	public void initData() {
	}

	@Override
	public void onClick(View v) {
	}

	/** 返回true表示已处理返回键 */
	public boolean onBackPressed() {
		// The default false lets the activity handle the back key itself.
		return false;
	}

	public Application getApplication() {
		// getActivity returns null while the fragment is not attached, so call this only while it
		// is attached.
		return getActivity().getApplication();
	}

	public void showWaitDialog(String message) {
		// Created lazily on the host activity and reused; it cannot be cancelled, so it stays
		// until hideWaitDialog.
		if (mWaitDialog == null) {
			mWaitDialog = new ProgressDialog(getActivity());
			mWaitDialog.setCancelable(false);
		}
		mWaitDialog.setMessage(message);
		mWaitDialog.show();
	}

	public void hideWaitDialog() {
		if (mWaitDialog != null && mWaitDialog.isShowing())
			mWaitDialog.dismiss();
	}

	public void showAlertDialog(String title, String message) {
		new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setPositiveButton("确定", null).show();
	}
}
