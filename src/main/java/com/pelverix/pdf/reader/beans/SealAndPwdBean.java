/*
 * Pairs a certificate string with a seal serial number; both start null and change only through
 * the plain accessors.
 */
package com.pelverix.pdf.reader.beans;

/**
 * 单位印章：绑定证书的名称和印章序列号
 */
public class SealAndPwdBean {
    private String certG;
    private String sealSN;

    public String getCertG() {
        return certG;
    }

    public void setCertG(String certG) {
        this.certG = certG;
    }

    public String getSealSN() {
        return sealSN;
    }

    public void setSealSN(String sealSN) {
        this.sealSN = sealSN;
    }
}
