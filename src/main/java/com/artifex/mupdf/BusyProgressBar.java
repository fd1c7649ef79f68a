/*
 * A progress bar that also draws a caller-supplied message centred near its bottom edge, with a
 * text size picked by device type when it is constructed.
 */
package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ProgressBar;

import com.quasadex.pdf.seal.PDFApplication;

/**
 * 此类是用于显示进度条下方的文字信息
 */
public class BusyProgressBar extends ProgressBar{
	private String text = "";
	private Paint mPaint;
		
	public BusyProgressBar(Context context) {
		super(context);
		initText();
	}

	public BusyProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initText();
	}

	public BusyProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initText();
	}
	
	/**
	 * msg must not be null, because onDraw calls text.length() on it.
	 */
	public void setMessage(String msg) {
		text = msg;
	}
	
	/**
	 * Bounds rectangle reused across draws, created on the first one.
	 */
	Rect r = null;
	
	protected synchronized void onDraw(android.graphics.Canvas canvas) {
		super.onDraw(canvas);
		// The text is measured and drawn on every draw, so a new message shows at once.
		if (r == null) {
			r=new Rect();
		}
		mPaint.getTextBounds(text, 0, text.length(), r);
		// Centres the text horizontally: view width 400 and bounds centerX 50 give x = 150.
		int x = getWidth() / 2 - r.centerX();
		// The baseline sits one text height above the bottom: view height 100 and text height 20
		// give y = 80.
		int y = getHeight()-r.height();
		Log.e("canvas...", canvas.getHeight()+"+"+canvas.getWidth()+"+"+r+"+"+getWidth()+"+"+getHeight()+"+"+getBottom()+"+"+getRight());
		canvas.drawText(text, x, y, mPaint);
	};
	
	private void initText() {
		// Phones get 20-pixel text, other devices 30.
		if (PDFApplication.isPhone) {
			
			mPaint = new Paint();
			mPaint.setColor(Color.DKGRAY);
			mPaint.setTextSize(20);
		}else {
			
			mPaint=new Paint();
			mPaint.setColor(Color.DKGRAY);
			mPaint.setTextSize(30);
		}
	}

}
