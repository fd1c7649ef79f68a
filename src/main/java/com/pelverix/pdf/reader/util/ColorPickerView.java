/*
 * Horizontal hue strip. colorAt maps an x position to a colour, onDraw paints one vertical line
 * per pixel column with that colour, and every touch event reports the colour under the finger to
 * the listener.
 */
package com.pelverix.pdf.reader.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 取色器：一条色相色带，点选或拖动取色
 */
public class ColorPickerView extends View {
	private final Paint mPaint = new Paint();
	private OnColorChangeListener mListener;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnColorChangeListener(OnColorChangeListener listener) {
		mListener = listener;
	}

	/** 横坐标x处的颜色：色相0..360，最左端为黑色 */
	public int colorAt(float x) {
		// With width 200, x 5 gives f 0.025, which falls in the black left 5%; x 105 gives f 0.525
		// and hue (0.475/0.95)×360 = 180. Math.max(1, width) avoids dividing by zero before
		// layout.
		float f = Math.max(0, Math.min(1, x / Math.max(1, getWidth())));
		if (f < 0.05f)
			return Color.BLACK;
		return Color.HSVToColor(new float[] { (f - 0.05f) / 0.95f * 360, 1, 1 });
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (int x = 0; x < getWidth(); x++) {
			mPaint.setColor(colorAt(x));
			canvas.drawLine(x, 0, x, getHeight(), mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mListener != null)
			mListener.colorChanged(colorAt(event.getX()));
		return true;
	}
}
