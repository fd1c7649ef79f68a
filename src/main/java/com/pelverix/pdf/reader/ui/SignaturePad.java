/*
 * Finger drawing surface that keeps finished strokes in an offscreen ARGB bitmap sized to the view
 * and draws the stroke in progress on top. Touch events build a Path that is painted into the
 * bitmap on each event, and the listener hears stroke start, movement, end and clears. The stroke
 * bitmap can be copied out whole or cropped to its non-transparent bounds.
 */
package com.pelverix.pdf.reader.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 印章制作的手写板：画笔颜色和粗细、橡皮擦，输出透明背景的签名图片
 */
public class SignaturePad extends View {
	public interface OnSignedListener {
		void onStartSigning(float x, float y);

		void onSigning(float x, float y);

		void onSigned();

		void onClear();
	}

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private Bitmap mBitmap;
	private Canvas mCanvas;
	/**
	 * Set false only when a stroke ends; clear resets it.
	 */
	private boolean mEmpty = true;
	private OnSignedListener mListener;

	public SignaturePad(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setColor(Color.BLACK);
		mPaint.setStrokeWidth(3);
	}

	public void setOnSignedListener(OnSignedListener listener) {
		mListener = listener;
	}

	public void setPenColor(int color) {
		// Dropping the xfermode undoes setEraColor, so the pen paints normally again.
		mPaint.setXfermode(null);
		mPaint.setColor(color);
	}

	/** 橡皮擦：用该颜色替换笔迹（0为擦成透明） */
	public void setEraColor(int color) {
		mPaint.setColor(color);
		// SRC mode writes the color over existing pixels instead of blending, so color 0 makes
		// erased pixels transparent.
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}

	public void setWidth(int width) {
		mPaint.setStrokeWidth(width);
	}

	public boolean isEmpty() {
		return mEmpty;
	}

	public void clear() {
		if (mBitmap != null)
			mBitmap.eraseColor(Color.TRANSPARENT);
		mEmpty = true;
		invalidate();
		if (mListener != null)
			mListener.onClear();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The new bitmap keeps old strokes at the top-left; parts beyond a smaller size are cut
		// off.
		if (w > 0 && h > 0) {
			Bitmap old = mBitmap;
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			if (old != null)
				mCanvas.drawBitmap(old, 0, 0, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches before the first layout, or while disabled, are ignored.
		if (mCanvas == null || !isEnabled())
			return false;
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPath.reset();
			mPath.moveTo(x, y);
			// The tiny segment makes a tap without movement leave a round dot.
			mPath.lineTo(x + 0.1f, y);
			if (mListener != null)
				mListener.onStartSigning(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			mPath.lineTo(x, y);
			if (mListener != null)
				mListener.onSigning(x, y);
			break;
		case MotionEvent.ACTION_UP:
			mPath.lineTo(x, y);
			break;
		default:
			// Other actions, such as cancel, draw nothing and leave the path for the next down to
			// reset.
			return false;
		}
		// The whole path since the down event is painted into the bitmap at every event.
		mCanvas.drawPath(mPath, mPaint);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mPath.reset();
			mEmpty = false;
			if (mListener != null)
				mListener.onSigned();
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null)
			canvas.drawBitmap(mBitmap, 0, 0, null);
		canvas.drawPath(mPath, mPaint);
	}

	/** 整个手写板的签名图片（透明背景） */
	public Bitmap getTransparentSignatureBitmap() {
		if (mBitmap == null)
			return null;
		// An immutable copy, so later strokes or clear do not change the returned image.
		return mBitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	/** 去掉图片四周的透明空白，全透明时返回原图 */
	public Bitmap getTransparentSignatureBitmap(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// left and top start past the edge and right and bottom at -1, so the non-transparent
		// pixels pull them to their bounds; e.g. pixels only at x 10-20, y 5-8 give an 11x4 crop
		// from (10, 5).
		int left = w, top = h, right = -1, bottom = -1;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (Color.alpha(pixels[y * w + x]) != 0) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		// right still at -1 means no visible pixel was found.
		if (right < 0)
			return bitmap;
		return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
	}
}
