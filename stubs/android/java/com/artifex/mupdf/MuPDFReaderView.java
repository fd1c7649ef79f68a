/*
 * Stands in for the viewer library's MuPDFReaderView: the reader over a MuPDFCore, handing taps on
 * a seal (and on its verify/delete menu) to the hooks that PDFView overrides.
 */
package com.artifex.mupdf;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.PointF;

import com.quasadex.pdf.seal.IPDFSignature;
import com.quasadex.pdf.seal.verify.SealSignature;

public class MuPDFReaderView extends ReaderView implements Runnable {
	protected final MuPDFCore mCore;

	public MuPDFReaderView(Activity activity, MuPDFCore core) {
		super(activity);
		mCore = core;
	}

	public boolean isPageDrawFinished() {
		return mChild instanceof PageView && ((PageView) mChild).isDrawn();
	}

	public void clearReaderView() {
		removeAllViews();
		mChild = null;
	}

	/** A point in the reader's pixels to the displayed page's PDF space (y up). */
	public Point getRealLoc(Point p) {
		PageView page = (PageView) mChild;
		PointF pt = page.toPage(p.x, p.y);
		return new Point((int) pt.x, (int) (page.mPageSize.y - pt.y));
	}

	public void run() {
		if (mScroller.computeScrollOffset())
			post(this);
		requestLayout();
	}

	@Override
	protected void onTap(float x, float y) {
		MuPDFPageView page = (MuPDFPageView) mChild;
		PointF p = page.toPage(x, y);
		SealSignature shown = page.mMenuSignature;
		if (shown != null && page.mVerifyView.tapOnVerify(p)) {
			onPDFMenuClickVerifySignature(shown);
		} else if (shown != null && page.mVerifyView.tapOnDelete(p)) {
			onPDFMenuClickDeleteSignature(shown);
		} else if (page.tapSeal(p) != null) {
			onTapSignatureArea(page.mMenuSignature, x, y);
		} else {
			onTapMainDocArea();
		}
	}

	protected void onTapMainDocArea() {
	}

	protected void onTapSignatureArea(IPDFSignature signature, float x, float y) {
	}

	protected void onPDFMenuClickVerifySignature(IPDFSignature signature) {
	}

	protected void onPDFMenuClickDeleteSignature(IPDFSignature signature) {
	}
}
