/*
 * Holds the getCertListQuery answer, the certificates issued to a name. It has a success flag, a
 * message and a data object wrapping the certificate list. Each certificate has a common name, a
 * certificate type and a serial number.
 */
package com.wk.mobilesignaar.bean;

import java.util.List;

/**
 * The certificates issued to a name (getCertListQuery).
 */
public class OnlineCertListBean {
    /**
     * Unlike the other answers here, this is a boolean rather than an int status, so callers test
     * isSuccess() instead of comparing with 0.
     */
    public boolean success;
    public String msg;
    public DataBean data;

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        public List<CertListBean> certList;

        public List<CertListBean> getCertList() {
            return certList;
        }

        public static class CertListBean {
            public String cert_cn;
            public String user_cert_type;
            public String serialNumber;

            public String getCert_cn() {
                return cert_cn;
            }

            public String getUser_cert_type() {
                return user_cert_type;
            }

            public String getSerialNumber() {
                return serialNumber;
            }
        }
    }
}
