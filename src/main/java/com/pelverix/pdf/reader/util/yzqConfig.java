/*
 * Holds a set of string settings (file path, page, user and sign options, download and upload
 * addresses) as plain fields with getters and setters on a class that extends fastjson's
 * JSONObject.
 */
package com.pelverix.pdf.reader.util;

import com.alibaba.fastjson.JSONObject;

/**
 * The fields are ordinary Java fields, separate from the key-value entries JSONObject keeps; the
 * setters here only assign fields, so map puts and gets do not touch them and the reverse holds
 * too.
 */
public class yzqConfig extends JSONObject{
    /**
     * All fields are package-private Strings that start as null, so code in the same package can
     * also set them directly without the setters, and even page is kept as text rather than a
     * number.
     */
    String mFilePath;
    String page;
    String UserType;
    String ReadOnly;
    String SignType;
    String writeVisible;
    String pSignCertG;
    String signVisible;
    String signposition;
    String signrect;
    String downLoadUrl;
    String upLoadUrl;

    public String getmFilePath() {
        return mFilePath;
    }

    public void setmFilePath(String mFilePath) {
        this.mFilePath = mFilePath;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getUserType() {
        return UserType;
    }

    public void setUserType(String userType) {
        UserType = userType;
    }

    public String getReadOnly() {
        return ReadOnly;
    }

    public void setReadOnly(String readOnly) {
        ReadOnly = readOnly;
    }

    public String getSignType() {
        return SignType;
    }

    public void setSignType(String signType) {
        SignType = signType;
    }

    public String getWriteVisible() {
        return writeVisible;
    }

    public void setWriteVisible(String writeVisible) {
        this.writeVisible = writeVisible;
    }

    public String getpSignCertG() {
        return pSignCertG;
    }

    public void setpSignCertG(String pSignCertG) {
        this.pSignCertG = pSignCertG;
    }

    public String getSignVisible() {
        return signVisible;
    }

    public void setSignVisible(String signVisible) {
        this.signVisible = signVisible;
    }

    public String getSignposition() {
        return signposition;
    }

    public void setSignposition(String signposition) {
        this.signposition = signposition;
    }

    public String getSignrect() {
        return signrect;
    }

    public void setSignrect(String signrect) {
        this.signrect = signrect;
    }

    public String getDownLoadUrl() {
        return downLoadUrl;
    }

    public void setDownLoadUrl(String downLoadUrl) {
        this.downLoadUrl = downLoadUrl;
    }

    public String getUpLoadUrl() {
        return upLoadUrl;
    }

    public void setUpLoadUrl(String upLoadUrl) {
        this.upLoadUrl = upLoadUrl;
    }

    /**
     * This replaces the JSON text that JSONObject's toString gives, so string conversion lists
     * only these twelve fields and none of the map's entries.
     */
    @Override
    public String toString() {
        // Unset fields print as the word null inside quotes, for example page='null', so an empty
        // string and a missing value look different here.
        return "yzqConfig{" +
                "mFilePath='" + mFilePath + '\'' +
                ", page='" + page + '\'' +
                ", UserType='" + UserType + '\'' +
                ", ReadOnly='" + ReadOnly + '\'' +
                ", SignType='" + SignType + '\'' +
                ", writeVisible='" + writeVisible + '\'' +
                ", pSignCertG='" + pSignCertG + '\'' +
                ", signVisible='" + signVisible + '\'' +
                ", signposition='" + signposition + '\'' +
                ", signrect='" + signrect + '\'' +
                ", downLoadUrl='" + downLoadUrl + '\'' +
                ", upLoadUrl='" + upLoadUrl + '\'' +
                '}';
    }
}
