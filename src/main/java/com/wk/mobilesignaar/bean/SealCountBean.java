/*
 * Holds the getSealCountBySn answer; data is a single comma-joined String that callers must split
 * themselves.
 */
package com.wk.mobilesignaar.bean;

/**
 * The uses of seals, "n1,n2" (mseal/getSealCountBySn).
 */
public class SealCountBean {
    public int status;
    public String msg;
    public String data;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }
}
