/*
 * Builds the backend's endpoint addresses. Two roots are read once from system properties, with
 * built-in defaults. Every getter except getBaseIp and getOnlineUrl joins a fixed path onto one v1
 * base, so changing a backend path means editing only its getter. All state is static and fixed
 * when the class loads. The singleton carries no data of its own.
 */
package com.wk.mobilesignaar.http;

import android.content.Context;

/**
 * The seal module's backend addresses: the app's backend (BaseIP + "yizhengqian/interface/v1/"),
 * with the app's MyUrl paths; BaseIP and the enrolment server read once from the system properties
 * "MyUrl.BaseIP" and "MyUrl.ONLINE_URL", as the app's MyUrl.
 */
public class MyUrl {
    /**
     * Read once when the class loads, so setting the property afterwards changes nothing; the
     * default is used when the property is unset.
     */
    private static final String BaseIP = System.getProperty("MyUrl.BaseIP", "http://sign.vendor.example:84/");
    /**
     * Returned as is by getOnlineUrl and never joined with the v1 path.
     */
    private static final String ONLINE_URL = System.getProperty("MyUrl.ONLINE_URL", "http://online.vendor.example:9001/app/interface/");
    /**
     * Plain concatenation, so BaseIP must end in "/" or the host would run straight into
     * "yizhengqian".
     */
    private static final String BaseUrl = BaseIP + "yizhengqian/interface/v1/";
    private static MyUrl instance;

    /**
     * The context is ignored. Synchronisation only guards creating the single instance, which
     * holds no fields.
     */
    public static synchronized MyUrl getInstance(Context context) {
        if (instance == null) {
            instance = new MyUrl();
        }
        return instance;
    }

    public String getBaseIp() { return BaseIP; }
    public String getOnlineUrl() { return ONLINE_URL; }
    public String getSignResult() { return BaseUrl + "getSignResult"; }
    public String qrCodeSign() { return BaseUrl + "qrCodeSign"; }
    public String getSettings() { return BaseUrl + "getSettings"; }
    public String qrCodeSeal() { return BaseUrl + "qrCodeSeal"; }
    public String saveSealHash() { return BaseUrl + "saveSealHash"; }
    public String getSealHash() { return BaseUrl + "getSealHash"; }
    /**
     * Paths under mseal/ and filebank/ sit below the same base. Some end in ".do" and some do not,
     * so each must match the backend's path exactly.
     */
    public String saveSealAuthLog() { return BaseUrl + "mseal/saveSealAuthLog"; }
    public String getCertListQuery() { return BaseUrl + "getCertListQuery"; }
    public String imgToSeal() { return BaseUrl + "imgToSeal"; }
    public String updateUser() { return BaseUrl + "updateUser"; }
    public String bindingCertCn() { return BaseUrl + "bindingCertCn"; }
    public String bindingCertCnByPassCode() { return BaseUrl + "bindingCertCnByPassCode"; }
    public String saveSeal() { return BaseUrl + "mseal/saveSeal.do"; }
    public String getMySealAuth() { return BaseUrl + "mseal/getMySealAuth.do"; }
    public String getSealAuthLog() { return BaseUrl + "mseal/getSealAuthLog.do"; }
    public String sealAuth() { return BaseUrl + "mseal/sealAuth"; }
    public String getSealDetailByUser() { return BaseUrl + "mseal/getSealDetailByUser"; }
    public String getSealCountBySn() { return BaseUrl + "mseal/getSealCountBySn"; }
    public String updateSealAuthStatus() { return BaseUrl + "mseal/updateSealAuthStatus"; }
    public String downloadLogfile() { return BaseUrl + "filebank/downloadLogfile"; }
    public String qryFileBanklist() { return BaseUrl + "filebank/qryFileBanklist"; }
    public String uploadFileBank() { return BaseUrl + "filebank/uploadFileBank"; }
    public String delBankfile() { return BaseUrl + "filebank/delBankfile"; }
    public String downloadfile() { return BaseUrl + "filebank/downloadfile"; }
    public String getSealAuth1() { return BaseUrl + "mseal/getSealAuth1"; }
    public String getContextPerson() { return BaseUrl + "mseal/getContextPerson"; }
}
