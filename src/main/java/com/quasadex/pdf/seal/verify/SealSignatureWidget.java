/*
 * Seal widget rectangle from the core, with its object number, seal type and seal reference
 * number.
 */
package com.quasadex.pdf.seal.verify;

import android.graphics.RectF;

public class SealSignatureWidget extends RectF {
    public int mObjNum;
    public int mAuthType; /* 印章类型</br> */
    public int mTXSealRefNumber; /* TXSealRefNumber(印章的引用编号</br> */

    public SealSignatureWidget(float l, float t, float r, float b, int objnum, int authType, int txSealRefNumber) {
        super(l, t, r, b);
        mObjNum = objnum;
        mAuthType = authType;
        mTXSealRefNumber = txSealRefNumber;
    }

}
