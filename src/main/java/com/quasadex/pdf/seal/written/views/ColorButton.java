/*
 * A square color swatch view that fills itself with its color, draws a check mark while selected,
 * and finishes with a black border. On touch release it reports its color to a ClickListener, and
 * prass sets the selected state from outside.
 */
package com.quasadex.pdf.seal.written.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ColorButton extends View {

	protected final float mBoardWidth = 0.1f;
	protected final int mBoardColor = Color.BLACK;
	protected final int mSelectedColor = Color.GREEN;
	protected int mColor;
	protected Paint mPaint;
	protected int mSize;
	protected boolean mIsSelected;
	protected final float density;
	protected ClickListener mListener;

	public ColorButton(Context context, int color, int size) {
		super(context);
		density = context.getResources().getDisplayMetrics().density;
		mColor = color;
		// size is in dp and is rounded to pixels: size 30 at density 2 gives 60. The stroke used
		// for the check and the border is a tenth of that, 6 px.
		mSize = (int) (size * density + 0.5f);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(mSize * mBoardWidth);
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ll.setMargins((int)(15 * density +0.5f), 0, 0, 0);
		setLayoutParams(ll);
	}

	public void prass(boolean b) {
		if (mIsSelected != b) {
			mIsSelected = b;
			invalidate();
		}
	}

	public int getColor() {
		return mColor;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's constraints and always asks for an mSize square.
		setMeasuredDimension(mSize, mSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect can = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
		mPaint.setStyle(Style.FILL);
		mPaint.setColor(mColor);
		canvas.drawRect(can, mPaint);
		if (mIsSelected) {
			// The check is green unless the swatch itself is green, in which case it is black, so
			// it stays visible.
			mPaint.setColor(mSelectedColor == mColor ? mBoardColor : mSelectedColor);
			canvas.drawLine(mSize * 0.25f, mSize * 0.5f, mSize * 0.5f, mSize * 0.75f, mPaint);
			canvas.drawLine(mSize * 0.5f, mSize * 0.75f, mSize * 0.75f, mSize * 0.25f, mPaint);
		}
		mPaint.setStyle(Style.STROKE);
		mPaint.setColor(mBoardColor);
		canvas.drawRect(can, mPaint);
	}

	public interface ClickListener {
		public void onClick(int color);
	}

	public void setListener(ClickListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		// Claiming the down event is what makes the view receive the matching up event.
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_UP:
			if (mListener != null) {
				mListener.onClick(mColor);
			}
		// After notifying on up, control falls through to here and on to the base handler.
		default:
			break;
		}
		return super.onTouchEvent(event);
	}
}
