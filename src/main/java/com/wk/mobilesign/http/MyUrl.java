/*
 * Holds the absolute endpoint addresses that the request helpers post to. Two hosts come from JVM
 * system properties, each with a fallback, read once when the class is first initialised. Every
 * endpoint is then built by joining BaseIP, a versioned path prefix and a route. The fields are
 * computed once at initialisation and are not final, so changing BaseIP or BaseUrl later leaves
 * all the derived endpoints as they were.
 */
package com.wk.mobilesign.http;

public class MyUrl {
    /**
     * Can be overridden with the MyUrl.ONLINE_URL system property; none of the other fields here
     * is built from it.
     */
    public static String ONLINE_URL=System.getProperty("MyUrl.ONLINE_URL","http://online.vendor.example:9001/app/interface/");//线上环境地址
    /**
     * Must end with a slash, because the prefixes below add a path without one. The MyUrl.BaseIP
     * property has to be set before this class is first touched, or it has no effect.
     */
    public static String BaseIP=System.getProperty("MyUrl.BaseIP","http://sign.vendor.example:84/");
    public static String BaseUrl=BaseIP+"yizhengqian/interface/v1/";
    public static String CODES=BaseUrl+"codes";//获取短信验证码接口
    public static String GETMAILCODES=BaseUrl+"getMailCodes";//获取邮箱验证码接口
    public static String REGUSER=BaseUrl+"regUser";//个人注册
    public static String REGCOMPANY=BaseUrl+"regCompany";//企业注册
    public static String LOGIN=BaseUrl+"login";//登录接口
    public static String LOGINPASSCODE=BaseUrl+"autologin";//自动登录接口
    public static String VERIFYCODE=BaseUrl+"verifyCode";//验证核验码接口
    public static String FINDBACKPWD=BaseUrl+"findBackPwd";//找回密码
    public static String UPDATEUSER=BaseUrl+"updateUser";//更新用户信息
    public static String GETUSERINFO=BaseUrl+"user/getUserInfo";//获取用户信息
    public static String BINDINGCERTCN=BaseUrl+"bindingCertCn";//绑定证书
    public static String BINDINGCERTCNBYPASSCODE=BaseUrl+"bindingCertCnByPassCode";//绑定证书
    public static String ADDLOG=BaseUrl+"addLog";//保存日志
    public static String GETLOGLIST=BaseUrl+"getLogList";//获取日志列表
    public static String GETSEALDETAILLIST=BaseUrl+"mseal/getSealDetailList";//获取所有印章列表
    public static String GETSEALDETAILBYUSER=BaseUrl+"mseal/getSealDetailByUser";//获取用户印章
    public static String GETSEALDETAILBYCERTCN=BaseUrl+"mseal/getSealDetailByCertCn";//获取印章信息
    public static String SAVESEALAUTHLOG=BaseUrl+"mseal/saveSealAuthLog";//保存印章授权日志
    public static String GETSEALAUTH=BaseUrl+"mseal/getSealAuth";//获取被授权印章列表
    public static String GETSEALAUTH1=BaseUrl+"mseal/getSealAuth1";//根据印章id获取授权列表
    public static String GETSEALAUTH2=BaseUrl+"mseal/getSealAuth2";//根据授权id获取印章授权
    public static String GETVALIDAUTHSEAL=BaseUrl+"mseal/getValidAuthSeal";//查询当前授权有效的印章
    public static String SEALAUTH=BaseUrl+"mseal/sealAuth";//分享盖章
    public static String GETSEALUSERECORD=BaseUrl+"mseal/getSealUseRecord";//使用记录
    public static String GETCONTEXTPERSON=BaseUrl+"mseal/getContextPerson";//获取要分享的联系人列表
    /**
     * Some routes end in .do and others do not; each string is used exactly as written.
     */
    public static String SAVESEAL=BaseUrl+"mseal/saveSeal.do";//保存印章
    public static String GETMYSEALAUTH=BaseUrl+"mseal/getMySealAuth.do";//我的印章分页列表
    public static String GETSEALAUTHLOG=BaseUrl+"mseal/getSealAuthLog.do";//我的印章的授权记录
    public static String imgToPdf=BaseUrl+"cvt/pic";//图片转pdf接口
    public static String GETSEALCOUNTBYSN=BaseUrl+"mseal/getSealCountBySn";//统计有某印章编号的印章
    /**
     * The password change posts here; SendRequest.changePwd adds a _method field set to patch.
     */
    public static String CHANGEPWD=BaseUrl+"users";//修改密码
    public static String UPDATESEALAUTHSTATUS=BaseUrl+"mseal/updateSealAuthStatus";//修改授权印章状态
    public static String GETCERTCNBYPHONE=BaseUrl+"mseal/getCertCNByPhone";//根据手机号查询单位
    public static String GETLOGINCERTCN=BaseUrl+"mseal/getLoginCertCN";//执行登录操作
    public static String UPDATECERTB64=BaseUrl+"updateCertb64";//更换证书
    public static String QRCODESIGN=BaseUrl+"qrCodeSign";//拍码签字
    public static String QRYFILEBANKLIST=BaseUrl+"filebank/qryFileBanklist";//云盘文件列表
    public static String UPLOADFILEBANK=BaseUrl+"filebank/uploadFileBank";//云盘上传
    public static String DELBANKFILE=BaseUrl+"filebank/delBankfile";//云盘删除
    public static String DOWNLOADFILE=BaseUrl+"filebank/downloadfile";//云盘下载
    public static String RENAMEFILE=BaseUrl+"filebank/renameFile";//云盘重命名

    //v2
    public static String BaseUrl3=BaseIP+"yizhengqian/interface/v2/";
    public static String WXLOGIN=BaseUrl3+"wx/login";//微信登录
    public static String UNBINDWX=BaseUrl3+"user/unBindWx";//取消绑定微信号
    public static String REGORBIND=BaseUrl3+"user/regOrBind";//微信号注册或绑定

}
