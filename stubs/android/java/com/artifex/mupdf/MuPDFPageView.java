/*
 * Stands in for the viewer library's MuPDFPageView: the page view with the seal duties the code
 * leaves to it: drawing the verifier's marks on the page, the tap menu of a seal (SealVerifyView)
 * and the handwriting pad.
 */
package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.quasadex.pdf.seal.verify.PDFSealVerifier;
import com.quasadex.pdf.seal.verify.SealSignature;
import com.quasadex.pdf.seal.verify.SealVerifyView;
import com.quasadex.pdf.seal.written.views.SignaturePad;

public class MuPDFPageView extends PageView implements MuPDFView {
	final SealVerifyView mVerifyView;
	SealSignature mMenuSignature;
	private SignaturePad mWritePad;

	public MuPDFPageView(Context context, MuPDFCore core) {
		super(context, core);
		mVerifyView = new SealVerifyView(context);
		mVerifyView.setVisibility(View.INVISIBLE);
		addView(mVerifyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (PDFSealVerifier.mSealSignaturePool != null && PDFSealVerifier.mSealSignaturePool.getSignatureList(mPageNumber) != null)
			PDFSealVerifier.getInstance(getContext()).drawSignatureOnPageView(mPageNumber, this, scale, canvas);
	}

	/** The seal tapped at page point p, its menu shown; null (menu hidden) when none is there. */
	SealSignature tapSeal(PointF p) {
		mMenuSignature = PDFSealVerifier.mSealSignaturePool == null ? null : mVerifyView.tapOnSignature(mPageNumber, p);
		if (mMenuSignature != null)
			mVerifyView.show(mMenuSignature);
		mVerifyView.setVisibility(mMenuSignature != null ? View.VISIBLE : View.INVISIBLE);
		return mMenuSignature;
	}

	public void addWritePad(Context context) {
		if (mWritePad == null) {
			mWritePad = new SignaturePad(context, null);
			addView(mWritePad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	public SignaturePad getWritePad() {
		return mWritePad;
	}

	public Point getPageSize() {
		return new Point(getWidth(), getHeight());
	}

	public int getCurrentPage() {
		return mPageNumber;
	}

	public RectF getRealRect(RectF r) {
		return getRealRectTemp(new RectF(r.left - getLeft(), r.top - getTop(), r.right - getLeft(), r.bottom - getTop()));
	}

	public RectF getRealRectTemp(RectF r) {
		return new RectF(r.left / scale, mPageSize.y - r.top / scale, r.right / scale, mPageSize.y - r.bottom / scale);
	}
}
