package com.wk.mobilesignaar.bean;

/** The backend's plain answer: status (0 done) and msg. */
public class MainBean {
    private int status;
    private String msg;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
