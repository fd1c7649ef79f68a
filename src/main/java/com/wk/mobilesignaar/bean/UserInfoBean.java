/*
 * Holds the backend's user info answer: a status, a message and a data object whose single field
 * is realAuthId. All fields are private, with getters and setters.
 */
package com.wk.mobilesignaar.bean;

/**
 * The backend's user info: realAuthId, the identity check's second-verify code ("" before any).
 */
public class UserInfoBean {
    private int status;
    private String msg;
    /**
     * Stays null when the answer carries no data object, so check it before reading realAuthId.
     */
    private DataBean data;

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

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private String realAuthId;

        public String getRealAuthId() {
            return realAuthId;
        }

        public void setRealAuthId(String realAuthId) {
            this.realAuthId = realAuthId;
        }
    }
}
