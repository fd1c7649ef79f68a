package com.wk.mobilesignaar.bean;

/**
 * The backend's answer to a certificate binding.
 */
public class BindCertBean {
    public int status;
    public String msg;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }
}
