/*
 * Holds the getSignResult answer for one business order: a status, a message and a data object.
 * The data carries the order's operation type, the app and user it belongs to, and several Base64
 * or JSON strings (document, PDF settings, signing certificate, seal images) together with key and
 * card fields. Every field is public and also readable through a getter.
 */
package com.wk.mobilesignaar.bean;

/**
 * A business order (getSignResult).
 */
public class GetUnSignBean {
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
        /**
         * An int, so it reads 0 when the answer leaves it unset.
         */
        public int opType;
        public String appName;
        public String userId;
        public String originalB64;
        public String pdfJson;
        public String signCert;
        /**
         * One String, not a Java array; any splitting into separate images is left to whoever
         * reads it.
         */
        public String sealImgB64Array;
        public String skey;
        public String nkey;
        public String cardId;

        public int getOpType() {
            return opType;
        }

        public String getAppName() {
            return appName;
        }

        public String getUserId() {
            return userId;
        }

        public String getOriginalB64() {
            return originalB64;
        }

        public String getPdfJson() {
            return pdfJson;
        }

        public String getSignCert() {
            return signCert;
        }

        public String getSealImgB64Array() {
            return sealImgB64Array;
        }

        public String getSkey() {
            return skey;
        }

        public String getNkey() {
            return nkey;
        }

        public String getCardId() {
            return cardId;
        }
    }
}
