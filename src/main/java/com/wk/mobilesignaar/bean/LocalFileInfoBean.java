/*
 * Holds one local file's path, size text, receive time, signing status text and a selection flag
 * as mutable fields with plain getters and setters, and no value is checked or derived.
 */
package com.wk.mobilesignaar.bean;

public class LocalFileInfoBean {
    private long receiveTime;
    private String filePath;
    private String fileSize;
    private String isSign;
    /**
     * Defaults to false, so a new bean starts unselected, and its accessors are named isSelect and
     * setSelect rather than getIsSelect.
     */
    private boolean isSelect;

    public long getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getIsSign() {
        return isSign;
    }

    public void setIsSign(String isSign) {
        this.isSign = isSign;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

}
