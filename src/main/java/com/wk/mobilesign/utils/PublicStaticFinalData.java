/*
 * Holds shared string constants. Most are keys whose value equals the field name, and several
 * match the literal keys JPushReceiver passes to SPUtils. The rest are a name and app
 * configuration values that do not follow that pattern.
 */
package com.wk.mobilesign.utils;

public class PublicStaticFinalData {
    public static final String temporaryFilePath = "temporaryFilePath";//传入其他界面的文件缓存地址
    /**
     * JPushReceiver uses literals such as "userId", "passCode" and "isCompany" rather than these
     * fields, so renaming a value here would break that match.
     */
    public static final String userId = "userId";
    public static final String fileJsonArray = "fileJsonArray";
    public static final String fileShowName = "fileShowName";
    public static final String fileBankLogId = "fileBankLogId";
    public static final String authSealResponse = "authSealResponse";

    public static final String deviceId = "deviceId";
    public static final String authSealSN = "authSealSN";
    public static final String idCardNumber = "idCardNumber";
    public static final String idCardName = "idCardName";
    public static final String companyName = "companyName";
    public static final String phoneNumber = "phoneNumber";
    public static final String Email = "Email";
    public static final String isCompany = "isCompany";//0是个人1是单位
    public static final String passCode = "passCode";
    public static final String commonCert = "commonCert";
    public static final String userIdentity = "userIdentity";

    public static final String isAutoLogin = "isAutoLogin";//自动再次登录
    public static final String isFirstLogin = "isFirstLogin";//是否第一次登录
    public static final String SPName = "MobileSign_APP";
    public static final String checkUpdateAppId = "YOUR_CHECK_UPDATE_APP_ID";

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String WX_APP_SECRET = "";

    public static final String devicePassword = "YOUR_DEVICE_PASSWORD";
    public static final String wxid = "wxid";
}
