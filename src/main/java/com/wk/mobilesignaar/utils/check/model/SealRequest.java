/*
 * Carries the inputs for applying for a seal. The company-or-person flag is fixed at construction.
 * The certificate, pass code, seal picture, name, type, id and device serial are strings filled
 * through setters. Each of those starts null until its setter runs.
 */
package com.wk.mobilesignaar.utils.check.model;

/**
 * A new seal to apply for and bind to the user: the certificate it is made for, its picture and
 * name; company (true) or person.
 */
public class SealRequest {
    /**
     * Final with no setter, so the company-or-person choice made in the constructor holds for the
     * whole request.
     */
    private final boolean isCo;
    private String certB64;
    private String passCode;
    private String sealB64;
    private String sealName;
    private String sealType;
    private String sealId;
    private String deviceSN;

    /**
     * The only constructor, so every request must choose company (true) or person (false) before
     * any other field is filled.
     */
    public SealRequest(boolean isCo) {
        this.isCo = isCo;
    }

    public boolean isCo() {
        return isCo;
    }

    public String getCertB64() {
        return certB64;
    }

    public void setCertB64(String certB64) {
        this.certB64 = certB64;
    }

    public String getPassCode() {
        return passCode;
    }

    public void setPassCode(String passCode) {
        this.passCode = passCode;
    }

    public String getSealB64() {
        return sealB64;
    }

    public void setSealB64(String sealB64) {
        this.sealB64 = sealB64;
    }

    public String getSealName() {
        return sealName;
    }

    public void setSealName(String sealName) {
        this.sealName = sealName;
    }

    public String getSealType() {
        return sealType;
    }

    public void setSealType(String sealType) {
        this.sealType = sealType;
    }

    public String getSealId() {
        return sealId;
    }

    public void setSealId(String sealId) {
        this.sealId = sealId;
    }

    public String getDeviceSN() {
        return deviceSN;
    }

    public void setDeviceSN(String deviceSN) {
        this.deviceSN = deviceSN;
    }
}
