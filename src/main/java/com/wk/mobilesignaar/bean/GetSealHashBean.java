/*
 * Holds the getSealHash answer: a status code, a message and one nested data object with the seal
 * hash string and an int operation type, each readable as a public field or through its getter.
 */
package com.wk.mobilesignaar.bean;

/**
 * The seal hashes of an order to sign (getSealHash).
 */
public class GetSealHashBean {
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
        public String sealhash;
        public int opType;

        public String getSealhash() {
            return sealhash;
        }

        public int getOpType() {
            return opType;
        }
    }
}
