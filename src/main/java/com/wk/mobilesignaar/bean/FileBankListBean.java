/*
 * Holds the parsed list of the user's cloud files: a status, a message and one entry per file.
 * Every field has a getter and a setter, and the getters return what is stored, without copies or
 * checks.
 */
package com.wk.mobilesignaar.bean;

import java.util.List;

/**
 * The user's cloud file bank: each PDF's id, name without ".pdf", MD5 (fileHash) and upload time
 * (createDate, millis); select is the list's own.
 */
public class FileBankListBean {
    private int status;
    private String msg;
    /**
     * Returned without a copy, so sorting or removing through getData changes the bean's own list.
     */
    private List<DataBean> data;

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

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {
        private String id;
        private String fileShowName;
        private String fileHash;
        private long createDate;
        /**
         * Starts false for each new entry, so a freshly parsed list carries no selection.
         */
        private boolean select;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getFileShowName() {
            return fileShowName;
        }

        public void setFileShowName(String fileShowName) {
            this.fileShowName = fileShowName;
        }

        public String getFileHash() {
            return fileHash;
        }

        public void setFileHash(String fileHash) {
            this.fileHash = fileHash;
        }

        public long getCreateDate() {
            return createDate;
        }

        public void setCreateDate(long createDate) {
            this.createDate = createDate;
        }

        public boolean isSelect() {
            return select;
        }

        public void setSelect(boolean select) {
            this.select = select;
        }
    }
}
