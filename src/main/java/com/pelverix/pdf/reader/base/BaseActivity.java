/*
 * Base for the reader's activities. onCreate runs the steps in a fixed order: the hook before
 * layout, the layout from getLayoutId, the optional up button, then initView and initData. It also
 * offers a reusable wait dialog and an OK alert.
 */
package com.pelverix.pdf.reader.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * 阅读器界面的基类：布局、返回键、初始化顺序和等待/提示对话框
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
	protected LayoutInflater mInflater;
	private ProgressDialog mWaitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView so that settings such as the requested orientation apply
		// before the layout is inflated.
		onBeforeSetContentLayout();
		mInflater = getLayoutInflater();
		setContentView(getLayoutId());
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && hasBackButton())
			actionBar.setDisplayHomeAsUpEnabled(true);
		// Runs after setContentView so that findViewById finds the views; initData runs after
		// that, so it can use them.
		initView();
		initData();
	}

	protected abstract int getLayoutId();

	protected boolean hasBackButton() {
		return false;
	}

	protected void onBeforeSetContentLayout() {
	}

	public abstract void initView();

	public abstract void initData();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up button acts like the back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void showWaitDialog(String message) {
		// One dialog per activity is created lazily and reused. It cannot be cancelled, so it
		// stays until hideWaitDialog.
		if (mWaitDialog == null) {
			mWaitDialog = new ProgressDialog(this);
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
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("确定", null).show();
	}
}
