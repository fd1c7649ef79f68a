package com.wk.mobilesignaar.bean;

import com.quasadex.seseal.ISealParser;

/**
 * A seal of the seal server in a list, picked or not.
 */
public class SignatureBean {
    public ISealParser iSealParser;
    public boolean checked;

    public ISealParser getiSealParser() {
        return iSealParser;
    }

    public void setiSealParser(ISealParser iSealParser) {
        this.iSealParser = iSealParser;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
