/*
 * Holds the imgToSeal answer: a status, a message and a data object whose only field is the path
 * of the seal picture made.
 */
package com.wk.mobilesignaar.bean;

/**
 * The seal picture made of an image (imgToSeal).
 */
public class ImgToSealBean {
    public int status;
    public String msg;
    public DataBean data;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        public String sealPath;

        public String getSealPath() {
            return sealPath;
        }
    }
}
