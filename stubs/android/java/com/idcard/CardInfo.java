package com.idcard;

import java.io.Serializable;

/**
 * Stands in for the on-device card OCR engine's result: the fields read, or the error.
 */
public class CardInfo implements Serializable {
    private final String allinfo;
    private final String error;

    public CardInfo(String allinfo, String error) {
        this.allinfo = allinfo;
        this.error = error;
    }

    public String getAllinfo() {
        return allinfo;
    }

    public String GetError() {
        return error;
    }
}
