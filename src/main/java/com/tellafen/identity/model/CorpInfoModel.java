/*
 * Carries a set of String values between parts of the program as one Serializable object, with a
 * plain getter and setter for each field and no other logic. Nothing is computed, checked or kept
 * in step: a setter stores exactly what it is given, null included, and the matching getter
 * returns that same reference. Every field is a String, so the whole object can go through Java
 * serialization. No serialVersionUID is declared, so the JVM derives one from the class shape, and
 * adding, removing or retyping a field makes older serialized copies unreadable.
 */
package com.tellafen.identity.model;

import java.io.Serializable;

/**
 * What the identity flow learnt of a person or a company, handed between its screens and to the app (ITT_MODEL).
 */
public class CorpInfoModel implements Serializable {
    /**
     * Every field starts null and stays null until its setter is called, so readers must treat
     * null as "not set". No field is final, so any holder of the object can overwrite any value at
     * any time.
     */
    private String fullName;
    private String cardNumber;
    private String jbResult;
    private String picData;
    private String idPicHead;
    private String takeimg;
    private String takeimgBack;
    private String cardback;
    private String telno;
    private String interface_appID;
    private String interface_appMacKey;
    /**
     * Two code and message pairs are kept side by side, and setting one pair leaves the other
     * untouched. A reader has to pick the pair it needs and cannot assume the two agree.
     */
    private String personReturnCode;
    private String personReturnMessage;
    private String returnCode;
    private String returnMessage;
    private String secondVerifyCode;
    /**
     * Any field added here must itself be Serializable, or writing the object throws
     * NotSerializableException; a String field keeps that rule.
     */
    private String corpname;
    private String uscc;
    private String occ;
    private String bankaccount;
    private String accountname;
    private String bankname;
    private String bankbranch;
    private String bankcode;
    private String banktype;
    private String license;

    /**
     * Getters hand back the stored String itself, and since String is immutable, callers cannot
     * change the model through it.
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * Setters do no trimming, length check or null check, so an empty string and null stay
     * distinct values.
     */
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getJbResult() {
        return jbResult;
    }

    public void setJbResult(String jbResult) {
        this.jbResult = jbResult;
    }

    public String getPicData() {
        return picData;
    }

    public void setPicData(String picData) {
        this.picData = picData;
    }

    public String getIdPicHead() {
        return idPicHead;
    }

    public void setIdPicHead(String idPicHead) {
        this.idPicHead = idPicHead;
    }

    public String getTakeimg() {
        return takeimg;
    }

    public void setTakeimg(String takeimg) {
        this.takeimg = takeimg;
    }

    public String getTakeimgBack() {
        return takeimgBack;
    }

    public void setTakeimgBack(String takeimgBack) {
        this.takeimgBack = takeimgBack;
    }

    public String getCardback() {
        return cardback;
    }

    public void setCardback(String cardback) {
        this.cardback = cardback;
    }

    public String getTelno() {
        return telno;
    }

    public void setTelno(String telno) {
        this.telno = telno;
    }

    public String getInterface_appID() {
        return interface_appID;
    }

    public void setInterface_appID(String interface_appID) {
        this.interface_appID = interface_appID;
    }

    public String getInterface_appMacKey() {
        return interface_appMacKey;
    }

    public void setInterface_appMacKey(String interface_appMacKey) {
        this.interface_appMacKey = interface_appMacKey;
    }

    public String getPersonReturnCode() {
        return personReturnCode;
    }

    public void setPersonReturnCode(String personReturnCode) {
        this.personReturnCode = personReturnCode;
    }

    public String getPersonReturnMessage() {
        return personReturnMessage;
    }

    public void setPersonReturnMessage(String personReturnMessage) {
        this.personReturnMessage = personReturnMessage;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public String getReturnMessage() {
        return returnMessage;
    }

    public void setReturnMessage(String returnMessage) {
        this.returnMessage = returnMessage;
    }

    public String getSecondVerifyCode() {
        return secondVerifyCode;
    }

    public void setSecondVerifyCode(String secondVerifyCode) {
        this.secondVerifyCode = secondVerifyCode;
    }

    public String getCorpname() {
        return corpname;
    }

    public void setCorpname(String corpname) {
        this.corpname = corpname;
    }

    public String getUscc() {
        return uscc;
    }

    public void setUscc(String uscc) {
        this.uscc = uscc;
    }

    public String getOcc() {
        return occ;
    }

    public void setOcc(String occ) {
        this.occ = occ;
    }

    public String getBankaccount() {
        return bankaccount;
    }

    public void setBankaccount(String bankaccount) {
        this.bankaccount = bankaccount;
    }

    public String getAccountname() {
        return accountname;
    }

    public void setAccountname(String accountname) {
        this.accountname = accountname;
    }

    public String getBankname() {
        return bankname;
    }

    public void setBankname(String bankname) {
        this.bankname = bankname;
    }

    public String getBankbranch() {
        return bankbranch;
    }

    public void setBankbranch(String bankbranch) {
        this.bankbranch = bankbranch;
    }

    public String getBankcode() {
        return bankcode;
    }

    public void setBankcode(String bankcode) {
        this.bankcode = bankcode;
    }

    public String getBanktype() {
        return banktype;
    }

    public void setBanktype(String banktype) {
        this.banktype = banktype;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }
}
