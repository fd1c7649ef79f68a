/*
 * Builds and holds one SealSignature for each signature widget on a single page. Each widget's
 * array position becomes its annotation index, which later selects that widget's signature data
 * and digest from MuPDFCore.
 */
package com.quasadex.pdf.seal.verify;

import com.artifex.mupdf.MuPDFCore;

import java.util.ArrayList;
import java.util.List;

/** 界面上的一页 */
public class SealSignaturePage {
    /** 存储签章列表 */
    private List<SealSignature> mSealAnnotList = null;

    /** 页码 */
    private final int mPageNumber;

    public boolean mIsVerified = false;
    
    public SealSignaturePage(MuPDFCore core, int pageNumber, SealSignatureWidget[] sigWidget) {
        this.mSealAnnotList = new ArrayList<SealSignature>();
        this.mPageNumber = pageNumber;
        
        for (int i = 0; i < sigWidget.length; i++) {
            // Passing i makes the list order match the widget array, so getSealAnnot(i) returns
            // the signature read from core index i.
            SealSignature sealAnnot = new SealSignature(core,this.mPageNumber, i, sigWidget[i]);
            this.mSealAnnotList.add(sealAnnot);
        }
    }

    public List<SealSignature> getSignatureList() {
        return mSealAnnotList;
    }

    public SealSignature getSealAnnot(int index) {
        // Throws IndexOutOfBoundsException for an index outside the list, which includes every
        // index after clear.
        return mSealAnnotList.get(index);
    }

    public void clear() {
        this.mSealAnnotList.clear();
    }
    
}
