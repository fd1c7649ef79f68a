/*
 * Stands in for the viewer library's page view (MuPDF sample's PageView): one page, drawn by the
 * core at the scale that fits it in the reader, shown at the reader's zoom. The statics are the
 * displayed page's geometry, which the seal overlays read.
 */
package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class PageView extends FrameLayout {
	/** Size of the displayed page on screen, in pixels. */
	public static int width, height;
	/** Pixels per page unit (point) of the displayed page, zoom included. */
	public static float scale = 1;
	/** The reader's zoom, by which ink drawn on the page is scaled. */
	public static float wscale = 1;
	/** Where the displayed page's top left is in the reader. */
	public static float templeftoff, temptopoff;
	/** Pixels per point at which the page fits the reader. */
	public static float mSourceScale = 1;

	protected final MuPDFCore mCore;
	protected int mPageNumber;
	protected PointF mPageSize;
	protected float mFitScale = 1;
	private final ImageView mEntire;
	private volatile Bitmap mBitmap; // read by PDFView's page-drawn wait in its own thread

	public PageView(Context context, MuPDFCore core) {
		super(context);
		mCore = core;
		mEntire = new ImageView(context);
		mEntire.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(mEntire, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setPage(int page) {
		mPageNumber = page;
		mPageSize = mCore.getPageSize(page);
		mBitmap = null;
		mEntire.setImageBitmap(null);
		requestLayout();
	}

	public int getPage() {
		return mPageNumber;
	}

	public boolean isDrawn() {
		return mBitmap != null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
		if (w > 0 && h > 0)
			mFitScale = Math.min(w / mPageSize.x, h / mPageSize.y);
		float s = mFitScale * ReaderView.mScale;
		super.onMeasure(MeasureSpec.makeMeasureSpec((int) (mPageSize.x * s), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((int) (mPageSize.y * s), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mBitmap == null && r > l) {
			mBitmap = mCore.drawPage(mPageNumber, mFitScale);
			mEntire.setImageBitmap(mBitmap);
		}
	}

	/** Publishes this page's geometry as the displayed page's. */
	void publish(float left, float top) {
		mSourceScale = mFitScale;
		scale = mFitScale * ReaderView.mScale;
		wscale = ReaderView.mScale;
		width = getMeasuredWidth();
		height = getMeasuredHeight();
		templeftoff = left;
		temptopoff = top;
	}

	/** A point in the reader's pixels to page units from the page's top left. */
	public PointF toPage(float x, float y) {
		return new PointF((x - getLeft()) / scale, (y - getTop()) / scale);
	}
}
