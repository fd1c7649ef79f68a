package com.pelverix.pdf.reader.widget.togglebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelverix.pdf.reader.widget.tooglebutton.rebound.SimpleSpringListener;
import com.pelverix.pdf.reader.widget.tooglebutton.rebound.Spring;
import com.pelverix.pdf.reader.widget.tooglebutton.rebound.SpringSystem;

/**
 * Stands in for the vendored open-source toggle switch (com.pelverix.pdf.reader.widget.togglebutton
 * .ToggleButton; callers: the reader's SettingFragment, FileDetailFragment): a switch drawn as a
 * track and a knob, green with the knob right when on, grey with the knob left when off. It does
 * not change on a click by itself (the callers' click listeners call toggle()); toggle/toggleOn/
 * toggleOff move the knob on a rebound spring, setToggleOn/setToggleOff at once.
 */
public class ToggleButton extends View {
	private static final int ON_COLOR = Color.rgb(0x4E, 0xBB, 0x7F);
	private static final int OFF_COLOR = Color.rgb(0xBD, 0xBD, 0xBD);

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Spring mSpring;
	private boolean mToggleOn;

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		mSpring = SpringSystem.create().createSpring();
		mSpring.addListener(new SimpleSpringListener() {
			@Override
			public void onSpringUpdate(Spring spring) {
				invalidate();
			}
		});
	}

	public boolean isToggleOn() {
		return mToggleOn;
	}

	public void toggle() {
		if (mToggleOn)
			toggleOff();
		else
			toggleOn();
	}

	public void toggleOn() {
		mToggleOn = true;
		mSpring.setEndValue(1);
	}

	public void toggleOff() {
		mToggleOn = false;
		mSpring.setEndValue(0);
	}

	public void setToggleOn() {
		mToggleOn = true;
		mSpring.setCurrentValue(1);
		invalidate();
	}

	public void setToggleOff() {
		mToggleOn = false;
		mSpring.setCurrentValue(0);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), r = h / 2;
		float f = (float) Math.max(0, Math.min(1, mSpring.getCurrentValue()));
		mPaint.setColor(isEnabled() ? (f > 0.5f ? ON_COLOR : OFF_COLOR) : Color.LTGRAY);
		canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, mPaint);
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(r + f * (w - h), r, r - 3, mPaint);
	}
}
