/*
 * Holds string constants used as storage keys and Intent extra names across the app, plus a few
 * fixed values. AppUtils reads stored user data under these keys and reuses several of them as
 * extra names. Changing a value therefore changes both where data is looked up and what name the
 * receiving side must read.
 */
package com.wk.mobilesignaar.utils;

public class PublicStaticFinalData {
    public static final String SPName = "MobileSign_APP";
    public static final String Email = "Email";
    public static final String isFirstLogin = "isFirstLogin";
    public static final String isAutoLogin = "isAutoLogin";
    public static final String deviceId = "deviceId";
    public static final String isFirstSeal = "isFirstSeal";
    public static final String fileType = "fileType";

    /**
     * These keys describe the signed-in user; AppUtils compares the value stored under isCompany
     * with "0" and "1" to choose which stored name to send.
     */
    public static final String
            userId = "userId",
            phoneNumber = "phoneNumber",
            passCode = "passCode",
            commonCert = "commonCert",
            idCardName = "idCardName",
            idCardNumber = "idCardNumber",
            isCompany = "isCompany",//0 个人  1企业
            companyName = "companyName",
            allowRealName = "allowRealName",
            authSealResponse = "authSealResponse",
            authSealSN = "authSealSN",
            seal = "seal",
            userIdentity = "userIdentity";
    public static final String
            devicePassword = "123456",
            projectid = "projectid",
            appmark = "appmark",
            template = "template";
    public static final String
            fileJsonArray = "fileJsonArray";
    public static final String ////////////////////////////////////////////////展示不同模式
            showReg = "showReg",
            showWX = "showWX",
            writingRec = "writingRec";
    public static final String
            d2pUrl = "d2pUrl";
}
