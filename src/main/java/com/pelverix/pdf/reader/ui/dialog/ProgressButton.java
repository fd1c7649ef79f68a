/*
 * Download button that fills its background from the left by a percentage and shows that
 * percentage as text, or a done label once progress reaches 100.
 */
package com.pelverix.pdf.reader.ui.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 带下载进度的按钮：背景按进度填充，文字为进度
 */
public class ProgressButton extends TextView {
	private final Paint mPaint = new Paint();
	private int mProgress = -1;

	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.rgb(0x9C, 0xD3, 0xFF));
	}

	public int getProgress() {
		return mProgress;
	}

	/** 0..100；100为下载完成 */
	public void setProgress(int progress) {
		mProgress = progress;
		setText(progress >= 100 ? "已下载" : progress + "%");
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Width 300 at progress 40 fills 120 px, and values above 100 fill the whole width. The
		// fill is drawn before super.onDraw so the text stays on top of it.
		if (mProgress > 0)
			canvas.drawRect(0, 0, getWidth() * Math.min(mProgress, 100) / 100f, getHeight(), mPaint);
		super.onDraw(canvas);
	}
}
