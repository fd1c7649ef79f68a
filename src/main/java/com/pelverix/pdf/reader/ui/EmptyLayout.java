/*
 * Placeholder view that shows either a spinner or one line of text, chosen by setErrorType. It
 * builds both children itself, and it starts hidden because the constructor applies HIDE_LAYOUT.
 */
package com.pelverix.pdf.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 列表的加载/出错/无数据占位
 */
public class EmptyLayout extends LinearLayout {
	public static final int NETWORK_ERROR = 0;
	public static final int NETWORK_ERROR_TEXT = 1;
	public static final int NETWORK_LOADING = 2;
	public static final int NODATA = 3;
	public static final int HIDE_LAYOUT = 4;

	private final ProgressBar mLoading;
	private final TextView mText;
	/**
	 * Text used for NETWORK_ERROR_TEXT and NODATA; changing it does not update the shown text
	 * until setErrorType runs again.
	 */
	private String mNoDataContent = "暂无数据";
	private int mErrorType = HIDE_LAYOUT;

	public EmptyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		mLoading = new ProgressBar(context);
		mText = new TextView(context);
		mText.setGravity(Gravity.CENTER);
		mText.setPadding(0, 20, 0, 20);
		addView(mLoading);
		addView(mText);
		setErrorType(HIDE_LAYOUT);
	}

	public int getErrorType() {
		return mErrorType;
	}

	public void setNoDataContent(String content) {
		mNoDataContent = content;
	}

	/** 0 出错, 1 出错并显示内容, 2 加载中, 3 无数据, 4 隐藏 */
	public void setErrorType(int type) {
		// HIDE_LAYOUT hides the whole view, NETWORK_LOADING shows only the spinner, and every
		// other value shows only the text. Types 2 and 4 and any unknown value leave the previous
		// text unchanged.
		mErrorType = type;
		setVisibility(type == HIDE_LAYOUT ? View.GONE : View.VISIBLE);
		mLoading.setVisibility(type == NETWORK_LOADING ? View.VISIBLE : View.GONE);
		mText.setVisibility(type == NETWORK_LOADING ? View.GONE : View.VISIBLE);
		if (type == NETWORK_ERROR)
			mText.setText("加载失败，请检查网络后重试");
		else if (type == NETWORK_ERROR_TEXT || type == NODATA)
			mText.setText(mNoDataContent);
	}
}
