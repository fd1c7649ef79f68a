/*
 * Holds a seal's use log as parsed: a status, a message, and one record per entry with the seal
 * serial, the file name, a date, a name and a file bank log id.
 */
package com.wk.mobilesignaar.bean;

import java.util.List;

/**
 * A seal's use log (mseal/getSealAuthLog.do).
 */
public class AuthorizationUseBean {
    public int status;
    public String msg;
    public List<DataBean> data;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        /**
         * Fields are public and have no setters, so a record is filled by writing them directly;
         * sealDate stays a string and is not parsed here.
         */
        public String id;
        public String sealSN;
        public String sealFileName;
        public String sealDate;
        public String name;
        public String fileBankLogId;

        public String getId() {
            return id;
        }

        public String getSealSN() {
            return sealSN;
        }

        public String getSealFileName() {
            return sealFileName;
        }

        public String getSealDate() {
            return sealDate;
        }

        public String getName() {
            return name;
        }

        public String getFileBankLogId() {
            return fileBankLogId;
        }
    }
}
