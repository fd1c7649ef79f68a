/*
 * Holds the parsed answer to a picture-to-PDF request: a status, a message, and a nested data
 * object whose only field is the resulting PDF's path.
 */
package com.wk.mobilesign.bean;

/**
 * The backend's answer to a picture made into a PDF: data.pdfPath under BaseIP + "yizhengqian/".
 */
public class ImgToPdfBean {
    private int status;
    private String msg;
    /**
     * Stays null when nothing sets it, so getData().getPdfPath() needs a non-null data first.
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
        private String pdfPath;

        public String getPdfPath() {
            return pdfPath;
        }

        public void setPdfPath(String pdfPath) {
            this.pdfPath = pdfPath;
        }
    }
}
