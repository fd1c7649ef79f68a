/*
 * Plain holder for one row of a verification detail list: the checked item, its result code and
 * its message. All three are settable strings with no validation.
 */
package com.quasadex.base.server.response;

/**
 * 验证详表中的一项：item 为验证项，code 为 "0" 表示通过
 */
public class VerifyDetailItem {
    private String item;
    private String code;
    private String msg;

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
