package com.wk.mobilesignaar.bean;

import com.quasadex.pdf.seal.IPDFSeal;

/**
 * A seal of the seal library in a list, picked or not.
 */
public class PDFSealModel {
    public IPDFSeal ipdfSeal;
    public boolean checked;

    public IPDFSeal getIpdfSeal() {
        return ipdfSeal;
    }

    public void setIpdfSeal(IPDFSeal ipdfSeal) {
        this.ipdfSeal = ipdfSeal;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
