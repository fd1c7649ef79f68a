/*
 * Pager container: each child is measured to the container's full size and placed one width
 * further right, and scrolling to mCurScreen × width shows one page. scrollToScreen, layout and
 * swipes all read or move mCurScreen.
 */
package com.pelverix.pdf.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * 横向分屏容器：每个子视图占一屏，scrollToScreen切换，允许时可左右滑动切换
 */
public class ScrollLayout extends ViewGroup {
	private int mCurScreen = 0;
	private boolean mIsScroll = true;
	private float mDownX;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIsScroll(boolean isScroll) {
		mIsScroll = isScroll;
	}

	public int getCurScreen() {
		return mCurScreen;
	}

	public void scrollToScreen(int whichScreen) {
		// Clamped to 0..childCount-1, so with no children this gives max(0, -1) = 0.
		mCurScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		scrollTo(mCurScreen * getWidth(), 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Re-applies the current screen after layout so that a size change keeps the same page in
		// view.
		scrollTo(mCurScreen * width, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When scrolling is disabled, both touch methods return false and swipes do not turn
		// pages.
		if (!mIsScroll)
			return false;
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			mDownX = ev.getX();
		// Takes over the gesture once the finger moves more than 1/8 of the width, for example 100
		// px on an 800 px layout.
		return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > getWidth() / 8f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mIsScroll)
			return false;
		// On release, a move of more than a quarter width picks the page. With width 800, down at
		// 600 and up at 350, 350 is below 400, so the next screen shows.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			mDownX = ev.getX();
		else if (ev.getAction() == MotionEvent.ACTION_UP)
			scrollToScreen(mCurScreen + (ev.getX() < mDownX - getWidth() / 4f ? 1 : ev.getX() > mDownX + getWidth() / 4f ? -1 : 0));
		return true;
	}
}
