/*
 * Stands in for the viewer library's ReaderView (MuPDF sample): shows one page of its adapter at a
 * time, with paging (fling, moveToNext/moveToPrevious), pinch zoom and panning.
 */
package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Keeps only the displayed page as a child; the library's ReaderView is an AdapterView that also
 * lays out the neighbouring pages.
 */
public class ReaderView extends FrameLayout {
	private static final float MAX_SCALE = 5;
	/** The zoom of the displayed page, 1 = fitted to the reader. */
	public static float mScale = 1;
	public static boolean mReflow = false;
	public static boolean mScaling = false;
	public static boolean isfinish = false;

	protected Adapter mAdapter;
	protected int mCurrent;
	protected volatile View mChild; // read by PDFView's page-drawn wait in its own thread
	/** Pan of a zoomed page: its top left in the reader. */
	private float mX, mY;
	protected final Scroller mScroller;
	private final GestureDetector mGestures;
	private final ScaleGestureDetector mScaleGestures;

	public ReaderView(Context context) {
		super(context);
		mScroller = new Scroller(context);
		mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			public boolean onSingleTapUp(MotionEvent e) {
				onTap(e.getX(), e.getY());
				return true;
			}

			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				mX -= dx;
				mY -= dy;
				requestLayout();
				onDocMotion();
				return true;
			}

			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// A fling when zoomed does nothing here, where the library pans with its Scroller.
				if (mScale <= 1 && Math.abs(vx) > Math.abs(vy)) {
					if (vx < 0)
						moveToNext();
					else
						moveToPrevious();
				}
				return true;
			}

			public void onLongPress(MotionEvent e) {
				onTapLongPress((int) e.getX(), (int) e.getY());
			}
		});
		mScaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			public boolean onScaleBegin(ScaleGestureDetector d) {
				mScaling = true;
				return true;
			}

			public boolean onScale(ScaleGestureDetector d) {
				float scale = Math.min(Math.max(mScale * d.getScaleFactor(), 1), MAX_SCALE);
				float f = scale / mScale;
				mX = d.getFocusX() - (d.getFocusX() - mX) * f;
				mY = d.getFocusY() - (d.getFocusY() - mY) * f;
				mScale = scale;
				requestLayout();
				return true;
			}

			public void onScaleEnd(ScaleGestureDetector d) {
				mScaling = false;
			}
		});
	}

	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
	}

	public int getDisplayedViewIndex() {
		return mCurrent;
	}

	public View getDisplayedView() {
		return mChild;
	}

	public void setDisplayedViewIndex(int i) {
		if (mAdapter == null || mAdapter.getCount() == 0)
			return;
		mCurrent = Math.max(0, Math.min(i, mAdapter.getCount() - 1));
		View old = mChild;
		mChild = mAdapter.getView(mCurrent, null, this);
		if (old != null)
			removeView(old);
		addView(mChild, 0);
		resumePageScale();
		onMoveToChild(mCurrent);
	}

	/**
	 * Swaps pages at once, without the library's sliding animation.
	 */
	public void moveToNext() {
		if (mCurrent + 1 < mAdapter.getCount())
			setDisplayedViewIndex(mCurrent + 1);
	}

	public void moveToPrevious() {
		if (mCurrent > 0)
			setDisplayedViewIndex(mCurrent - 1);
	}

	/** Back to the fitted page. */
	public void resumePageScale() {
		mScale = 1;
		mX = mY = 0;
		requestLayout();
	}

	public float getCurrentScale() {
		return mScale;
	}

	/** The displayed page's rect in the reader. */
	public Rect getCurrentView() {
		return mChild == null ? new Rect() : new Rect(mChild.getLeft(), mChild.getTop(), mChild.getRight(), mChild.getBottom());
	}

	public void restoreView(float scale, Rect view) {
		mScale = scale == 0 ? 1 : scale;
		if (view != null) {
			mX = view.left;
			mY = view.top;
		}
		requestLayout();
	}

	public Scroller getmScroller() {
		return mScroller;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleGestures.onTouchEvent(event);
		if (!mScaleGestures.isInProgress())
			mGestures.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!(mChild instanceof PageView))
			return;
		int w = mChild.getMeasuredWidth(), h = mChild.getMeasuredHeight();
		int left = w <= r - l ? (r - l - w) / 2 : (int) Math.min(0, Math.max(mX, r - l - w));
		int top = h <= b - t ? (b - t - h) / 2 : (int) Math.min(0, Math.max(mY, b - t - h));
		mX = left;
		mY = top;
		mChild.layout(left, top, left + w, top + h);
		((PageView) mChild).publish(left, top);
	}

	protected void onTap(float x, float y) {
	}

	protected void onMoveToChild(int i) {
	}

	protected void onDocMotion() {
	}

	protected void onTapLongPress(int x, int y) {
	}
}
