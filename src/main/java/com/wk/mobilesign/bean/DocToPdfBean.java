package com.wk.mobilesign.bean;

/**
 * The doc-to-PDF server's answer: code 1 when converted, message the PDF's path under the server.
 */
public class DocToPdfBean {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
