/*
 * Caches seal signatures per page, loading each page's widgets from the MuPDF core the first time
 * it is asked for and keeping one flat list of every loaded signature. After loading,
 * sortAllSealAnnotList orders that list by internal object number, gives each seal its rank as a
 * sequence and marks the highest one as the last seal. The verified flag, per-page lists, hit
 * testing and the last-seal check read from this cache. Pages not loaded yet answer false or null
 * rather than loading themselves.
 */
package com.quasadex.pdf.seal.verify;

import android.util.SparseArray;

import com.artifex.mupdf.MuPDFCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SealSignaturePool {
	private static final String TAG = "SealAnnotPool";

	/**
	 * Keyed by page number, so each page is fetched from the core at most once until the pool is
	 * rebuilt.
	 */
	private final SparseArray<SealSignaturePage> mPageSealArray; /* 按页保存的印章数据 */

	private final MuPDFCore mCore;

	/**
	 * Holds signatures in load order until sortAllSealAnnotList runs; seals loaded after a sort
	 * stay unsorted and unnumbered until the next sort.
	 */
	public List<SealSignature> mSortSignatureList;

	public SealSignaturePool(MuPDFCore core) {
		mCore = core;
		mPageSealArray = new SparseArray<SealSignaturePage>();
		mSortSignatureList = new ArrayList<SealSignature>();
	}

	/**
	 * Returns true when the page is already cached or loads now, and false only when the core
	 * gives null; an empty array still caches an empty page and returns true.
	 */
	public boolean loadSignatrue(int page) {
		SealSignaturePage sealAnnotPage = (SealSignaturePage)mPageSealArray.get(page);
		if (sealAnnotPage != null)
			return true;

		SealSignatureWidget[] annots = mCore.loadSealAnnot(page);
		if (annots == null)
			return false;

		sealAnnotPage = new SealSignaturePage(mCore, page, annots);
		mPageSealArray.append(page, sealAnnotPage);

		// Takes each signature back from the page object by widget index, so the flat list and the
		// page share the same SealSignature instances.
		for (int index = 0; index < annots.length; index++) {
			SealSignature sealAnnot = sealAnnotPage.getSealAnnot(index);
			mSortSignatureList.add(sealAnnot);
		}
		return true;
	}

	/**
	 * Sorts ascending by mObjNumInternal, e.g. object numbers 12, 5, 9 become 5, 9, 12 with
	 * sequences 0, 1, 2, and the seal with 12 is flagged last.
	 */
	public void sortAllSealAnnotList() {
		Collections.sort(mSortSignatureList, new Comparator<SealSignature>() {
			public int compare(SealSignature annot1, SealSignature annot2) {
				int result = annot1.mObjNumInternal - annot2.mObjNumInternal;
				return result;
			}
		});

		for (int i = 0; i < mSortSignatureList.size(); i++) {
			SealSignature sealAnnot = mSortSignatureList.get(i);
			sealAnnot.setSequence(i);
			// Every flag is cleared first so a seal that was last before a new page was loaded
			// loses the mark.
			sealAnnot.mIsLastSeal = false;
		}

        //设置最后一个印章
        if (mSortSignatureList.size() > 0) {
            SealSignature sealAnnot = mSortSignatureList.get(mSortSignatureList.size() - 1);
            sealAnnot.mIsLastSeal = true;
        }
	}

	/**
	 * Has no effect for a page that is not loaded.
	 */
	public void setPageVerified(int page, boolean isVerfiy) {
		SealSignaturePage sealAnnotPage = (SealSignaturePage)mPageSealArray.get(page);
		if (sealAnnotPage != null)
			sealAnnotPage.mIsVerified = isVerfiy;
	}

	public boolean isPageVerified(int page) {
		SealSignaturePage sealAnnotPage = (SealSignaturePage)mPageSealArray.get(page);
		return ((sealAnnotPage != null) && (true == sealAnnotPage.mIsVerified));
	}

	/**
	 * Returns null when the page has not been loaded.
	 */
	public List<SealSignature> getSignatureList(int page) {
		List<SealSignature> annotList = null;
		SealSignaturePage sealPage = (SealSignaturePage)mPageSealArray.get(page);
		if (sealPage != null)
			annotList = sealPage.getSignatureList();
		return annotList;
	}

	/**
	 * Returns null when the page is not loaded, has no list, or no seal contains the point.
	 */
	public SealSignature hitSealAnnot(int page, float x, float y) {
		SealSignature sealAnnot = null;
		List<SealSignature> annotList = null;

		SealSignaturePage sealPage = (SealSignaturePage)mPageSealArray.get(page);
		if (sealPage == null)
			return sealAnnot;

		annotList = sealPage.getSignatureList();
		if (annotList == null)
			return sealAnnot;

		int size = annotList.size();

        /* 从列表中的最后一个（最顶层的）印章开始查找 */
		for (int i = size - 1; i >= 0; i--) {
			SealSignature signature = annotList.get(i);

			if (signature.isPointHit(x, y)) {
				sealAnnot = signature;
				break;
			}
		}
		return sealAnnot;
	}

	/**
	 * The flag read here is only set by sortAllSealAnnotList.
	 */
	public boolean isLastSealAnnot(int page, int index) {
		boolean last = false;
		SealSignaturePage sealPage = (SealSignaturePage)mPageSealArray.get(page);
		SealSignature sealAnnot = sealPage.getSealAnnot(index);
		last = sealAnnot.mIsLastSeal;
		return last;
	}

	/**
	 * Clears each page and the flat list, but the page entries stay in the map, so loadSignatrue
	 * still returns true for them without asking the core again.
	 */
	public void clear() {
		int nsize = mPageSealArray.size();
		for (int i = 0; i < nsize; i++) {
			SealSignaturePage page = mPageSealArray.valueAt(i);
			page.clear();
		}
		mSortSignatureList.clear();
	}

}
