/*
 * Plain holder for one entry of a seal list: serial, name and status strings. They are set and
 * read with no checking, so any field that is not set stays null.
 */
package com.quasadex.base.server.response;

/**
 * 印章列表中的一项
 */
public class SealListInfo {
    private String sealSN;
    private String sealName;
    private String sealStatus;

    public String getSealSN() {
        return sealSN;
    }

    public void setSealSN(String sealSN) {
        this.sealSN = sealSN;
    }

    public String getSealName() {
        return sealName;
    }

    public void setSealName(String sealName) {
        this.sealName = sealName;
    }

    public String getSealStatus() {
        return sealStatus;
    }

    public void setSealStatus(String sealStatus) {
        this.sealStatus = sealStatus;
    }
}
