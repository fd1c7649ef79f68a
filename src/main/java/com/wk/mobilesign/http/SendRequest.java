/*
 * Wraps each server call in a static method that packs its arguments into an OkHttp request body
 * and passes that body, an endpoint and the caller's MOkCallBack to OkHttpUtils.MyPost, so results
 * come back only through that callback. Most calls send URL-encoded form bodies with fixed field
 * names, and the file uploads send multipart bodies. Three methods pass a URL built by the caller
 * to OkHttpUtils.MyGet, and downloadfile only returns a URL without sending anything. The class
 * keeps no state: each call reads its endpoint from MyUrl's static fields, and the session token
 * travels as a passCode field wherever a call needs it.
 */
package com.wk.mobilesign.http;

import android.content.Context;
import android.text.TextUtils;

import com.wk.mobilesignaar.settings.Setting;

import java.io.File;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Has only static methods, and each call builds a fresh body, so concurrent calls share nothing
 * inside this class.
 */
public class SendRequest {

    /**
     * FormBody URL-encodes each value, so a phone number such as +8613800000000 goes out with the
     * plus escaped as %2B.
     */
    public static void CODES(String phoneNumber, String deviceCode, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("phoneNumber",phoneNumber)//手机号
                .add("deviceCode",deviceCode)//国际代码
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.CODES,myCallBack);
    }

    /**
     * The email counterpart of CODES; it posts to GETMAILCODES with the same deviceCode field.
     */
    public static void getMailCodes(String email, String deviceCode, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("email",email)//邮箱
                .add("deviceCode",deviceCode)//国际代码
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.GETMAILCODES,myCallBack);
    }

    /**
     * Personal registration posts to REGUSER, with the password sent as a form field in the
     * request body.
     */
    public static void Register(String phoneNumber, String verifyCode, String userPwd, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("phoneNumber",phoneNumber)//手机号
                .add("verifyCode",verifyCode)//短信验证码
                .add("userPwd",userPwd)//用户密码
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.REGUSER,myCallBack);
    }

    /**
     * Company registration is keyed by an email address and its emailed verification code instead
     * of a phone number.
     */
    public static void regCompany(String email, String emailVerifyCode, String userPwd,String companyName, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("email",email)//邮箱
                .add("emailVerifyCode",emailVerifyCode)//邮箱验证码
                .add("userPwd",userPwd)//用户密码
                .add("companyName",companyName)//企业名称
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.REGCOMPANY,myCallBack);
    }
    /**
     * pnoraccount takes either a phone number or an account name in a single field.
     */
    public static void Login(String pnoraccount,String userPwd, String deviceCode,String appid, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("pnoraccount",pnoraccount)//手机号或账号
                .add("userPwd",userPwd)//密码
                .add("deviceCode",deviceCode)
                .add("appid",appid)//appid
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.LOGIN,myCallBack);
    }
    /**
     * Logs in again with a stored passCode alone, posting to the autologin route.
     */
    public static void LoginPassCode(String passCode, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("passCode",passCode)//token
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.LOGINPASSCODE,myCallBack);
    }

    /**
     * All three keys are always added, so a caller who verifies by phone still has to supply a
     * string for mail.
     */
    public static void verifyCode(String phone,String verifyCode, String mail, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("phone",phone)//手机号
                .add("verifyCode",verifyCode)//验证核验码
                .add("mail",mail)//邮箱
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.VERIFYCODE,myCallBack);
    }

    /**
     * As with verifyCode, phone and mail are both always sent, together with the new password and
     * appid.
     */
    public static void findBackPwd(String phoneNumber,String verifyCode, String newPassword, String mail, String appid, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("phoneNumber",phoneNumber)//手机号
                .add("verifyCode",verifyCode)//核验码
                .add("newPassword",newPassword)//新密码
                .add("mail",mail)//邮箱
                .add("appid",appid)//appid
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.FINDBACKPWD,myCallBack);
    }

    /**
     * All ten keys are always put in the body, whichever fields the caller means to change.
     */
    public static void updateUser(String passCode,String phoneNumber,String idCard, String name, String userIdentity, String checkRealId, String companymail, String iscompany, String companyName, String appid, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("passCode",passCode)//token
                .add("phoneNumber",phoneNumber)//手机号
                .add("idCard",idCard)//身份证号
                .add("name",name)//姓名
                .add("userIdentity",userIdentity)//证件类型
                .add("checkRealId",checkRealId)//是否校验核验
                .add("companymail",companymail)//企业邮箱
                .add("iscompany",iscompany)//是否企业实名
                .add("companyName",companyName)//企业名称
                .add("appid",appid)//appid
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.UPDATEUSER,myCallBack);
    }

    /**
     * The caller builds the full URL, query string included; this method adds no token and no
     * parameters.
     */
    public static void getUserInfo(String url, MOkCallBack myCallBack){
        OkHttpUtils.MyGet(url,myCallBack);
    }

    /**
     * Identifies the user by phone and email. bindingCertCnByPassCode below uses the session token
     * instead, and both send the same certificate, device and seal fields.
     */
    public static void bindingCertCn (String phoneNumber,String email, String signCertB64,String deviceType, String authSeal, String phoneDeviceSN, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("phoneNumber",phoneNumber)//手机号
                .add("email",email)//邮箱
                .add("signCertB64",signCertB64)
                .add("deviceType",deviceType)//设备类型
                .add("authSeal",authSeal)//授权印章
                .add("phoneDeviceSN",phoneDeviceSN)//手机唯一编码
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.BINDINGCERTCN,myCallBack);
    }

    public static void bindingCertCnByPassCode (String passCode,String signCertB64,String deviceType, String authSeal, String phoneDeviceSN, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("passCode",passCode)
                .add("signCertB64",signCertB64)
                .add("deviceType",deviceType)//设备类型
                .add("authSeal",authSeal)//授权印章
                .add("phoneDeviceSN",phoneDeviceSN)//手机唯一编码
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.BINDINGCERTCNBYPASSCODE,myCallBack);
    }

    /**
     * The three flag fields are passed through as strings exactly as the caller gives them.
     */
    public static void addLog(String passCode,String type, String descript, String typeflag, String certflag, String signflag, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("passCode",passCode)
                .add("type",type)//类型
                .add("descript",descript)//描述
                .add("typeflag",typeflag)//业务数字签名认证
                .add("certflag",certflag)//证书签名认证
                .add("signflag",signflag)//本次签名认证
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.ADDLOG,myCallBack);
    }

    /**
     * Paging values are strings sent unchanged, so for example pageNum "1" with pageSize "20"
     * reaches the server as those literal texts.
     */
    public static void getLogList(String passCode,String qryType, String pageNum, String pageSize, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("passCode",passCode)//token
                .add("qryType",qryType)//查询日志大类
                .add("pageNum",pageNum)//页码
                .add("pageSize",pageSize)//每页数
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.GETLOGLIST,myCallBack);
    }

    public static void getSealDetailList(String passCode, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("passCode",passCode)
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.GETSEALDETAILLIST,myCallBack);
    }

    public static void getSealDetailByCertCn(String passCode, String certCn, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("passCode",passCode)
                .add("certCn",certCn)
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.GETSEALDETAILBYCERTCN,myCallBack);
    }

    /**
     * Keys with a dot, such as sealType.id, are sent literally as the form field name, dot
     * included.
     */
    public static void saveSeal(String passCode, String sealName, String picPath,String sealTypeId,String sealSN, String sealBase64, String deviceSN, String certCN, String sealAuthId, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("passCode",passCode)//token
                .add("sealName",sealName)//印章名称
                .add("picPath",picPath)//印章图片
                .add("sealType.id",sealTypeId)//印章类型id
                .add("sealSN",sealSN)//印章编号
                .add("sealBase64",sealBase64)//印章base64图片信息
                .add("deviceSN",deviceSN)//制章设备编号
                .add("certCN",certCN)
                .add("sealAuthId",sealAuthId)//印章授权记录id
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.SAVESEAL,myCallBack);
    }

    /**
     * Same paging convention as getLogList, aimed at GETMYSEALAUTH.
     */
    public static void getMySealAuth(String passCode, String pageNum, String pageSize, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("passCode",passCode)//token
                .add("pageNum",pageNum)//页码
                .add("pageSize",pageSize)//每页数
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.GETMYSEALAUTH,myCallBack);
    }

    public static void getSealAuthLog(String passCode, String sealSN, String sealId, String toUserId, String sealAuthId, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("passCode",passCode)//token
                .add("sealSN",sealSN)//印章编号
                .add("sealId",sealId)//印章id
                .add("toUserId",toUserId)//用户id
                .add("sealAuthId",sealAuthId)
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.GETSEALAUTHLOG,myCallBack);
    }

    public static void uploadFiles(Context context, List<File> files, MOkCallBack myCallBack) {

        MultipartBody.Builder multipartBody = new MultipartBody.Builder();
        multipartBody.setType(MultipartBody.FORM);
        for (File file : files) {
            // OkHttp reads the file's bytes when it writes the body, not here, so the file must
            // still exist when the request actually runs.
            RequestBody formBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
            // Every file uses the same part name DocToPdf, and each part keeps its own file name.
            multipartBody.addFormDataPart("DocToPdf", file.getName(), formBody);
        }
        RequestBody requestBody = multipartBody.build();
        OkHttpUtils.MyPost(requestBody, Setting.getSetting(context,"d2pUrl")+"d2p",myCallBack);
    }

    public static void uploadImgFiles(String passCode, List<File> files, MOkCallBack myCallBack) {

        MultipartBody.Builder multipartBody = new MultipartBody.Builder();
        multipartBody.setType(MultipartBody.FORM);
        // The passCode part is added first and is always present, so an empty file list still
        // produces a body that can be built.
        multipartBody.addFormDataPart("passCode", passCode);
        for (File file : files) {
            RequestBody formBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
            multipartBody.addFormDataPart("file", file.getName(), formBody);
        }
        RequestBody requestBody = multipartBody.build();
        OkHttpUtils.MyPost(requestBody, MyUrl.imgToPdf,myCallBack);
    }

    /**
     * sealDetailId is the first parameter but is sent last, under the key tSealDetail.id. The
     * recipient's name and phone go under the dotted toUser keys.
     */
    public static void sealAuth(String sealDetailId,String passCode, String sealId, String name, String phoneNumber,String authCode, String authStart, String authEnd, MOkCallBack myCallBack) {
        RequestBody requestBody = new FormBody.Builder()
                .add("passCode", passCode)
                .add("seal.id", sealId)
                .add("toUser.name", name)
                .add("toUser.phoneNumber", phoneNumber)
                .add("authCode", authCode)
                .add("authStart", authStart)
                .add("authEnd", authEnd)
                .add("tSealDetail.id", sealDetailId)
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.SEALAUTH, myCallBack);
    }

    public static void getSealDetailByUser(String passCode, String certCn, MOkCallBack myCallBack) {
        RequestBody requestBody = new FormBody.Builder()
                .add("passCode", passCode)
                .add("certCn", certCn)
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.GETSEALDETAILBYUSER, myCallBack);
    }

    /**
     * Like getUserInfo, this sends a GET to a URL the caller has already built.
     */
    public static void getSealUseRecord(String url, MOkCallBack myCallBack){
        OkHttpUtils.MyGet(url,myCallBack);
    }

    /**
     * Another pass-through GET; any query parameters must already be part of url.
     */
    public static void getSealAuth1(String url, MOkCallBack myCallBack){
        OkHttpUtils.MyGet(url,myCallBack);
    }

    /**
     * userId is sent under the literal key user.id.
     */
    public static void saveSealAuthLog(String passCode, String userId, String sealSN, String sealFileName,MOkCallBack myCallBack) {
        RequestBody requestBody = new FormBody.Builder()
                .add("passCode", passCode)
                .add("user.id", userId)
                .add("sealSN", sealSN)
                .add("sealFileName", sealFileName)
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.SAVESEALAUTHLOG, myCallBack);
    }

    public static void getSealCountBySn(String passCode, String sealSN, MOkCallBack myCallBack){
        RequestBody requestBody = new FormBody.Builder()
                .add("passCode", passCode)
                .add("sealSN", sealSN)
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.GETSEALCOUNTBYSN, myCallBack);
    }

    /**
     * The request itself stays a POST. The _method field carries the patch verb in the form body
     * for servers that honour that override.
     */
    public static void changePwd(String oldPassword,String newPassword, String passCode, String verifyCode, String phoneNumber, String appid, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("_method","patch")
                .add("oldPassword",oldPassword)//原密码
                .add("newPassword",newPassword)//新密码
                .add("passCode",passCode)//token
                .add("verifyCode",verifyCode)
                .add("phoneNumber",phoneNumber)//账号
                .add("appid",appid)//appid
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.CHANGEPWD,myCallBack);
    }

    public static void updateSealAuthStatus(String passCode, String status, String id, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("passCode",passCode)
                .add("status",status)
                .add("id",id)
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.UPDATESEALAUTHSTATUS,myCallBack);
    }

    /**
     * Sends the signature produced by the caller together with bakkey as strings, without changing
     * them.
     */
    public static void qrCodeSign(String serviceNo,String passCode, String certCn, String signature,String bakkey, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("serviceNo",serviceNo)
                .add("passCode",passCode)
                .add("certCn",certCn)
                .add("signature",signature)
                .add("bakkey",bakkey)
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.QRCODESIGN,myCallBack);
    }

    /**
     * Same string paging convention as getLogList, for the cloud file list.
     */
    public static void qryFileBanklist(String passCode, String pageNum,String pageSize, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("passCode",passCode)
                .add("pageNum",pageNum)
                .add("pageSize",pageSize)
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.QRYFILEBANKLIST,myCallBack);
    }

    /**
     * passCode, fileHash and fileBankLogId are always sent. The file part and id are added only
     * when their strings are non-empty, so a call without filePath sends metadata only.
     */
    public static void uploadFileBank(String passCode,String fileHash,String filePath,String id,String fileBankLogId,String fileShowName, MOkCallBack myCallBack){
        MultipartBody.Builder multipartBody=new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("passCode",passCode)
                .addFormDataPart("fileHash",fileHash)
                .addFormDataPart("fileBankLogId",fileBankLogId);
        if (!TextUtils.isEmpty(filePath)){
            File file=new File(filePath);
            // The part's file name is fileShowName when it is non-empty, otherwise the file's own
            // name, so for /sdcard/a/report.pdf with no show name it is report.pdf.
            multipartBody.addFormDataPart("fileBankFile",fileShowName==null||TextUtils.isEmpty(fileShowName)?file.getName():fileShowName, RequestBody.create(MediaType.parse("application/octet-stream"), file));
        }
        // An empty id leaves the field out entirely rather than sending it with a blank value.
        if (!TextUtils.isEmpty(id)) {
            multipartBody.addFormDataPart("id",id);
        }
        RequestBody requestBody = multipartBody.build();
        OkHttpUtils.MyPost(requestBody, MyUrl.UPLOADFILEBANK,myCallBack);
    }

    public static void delBankfile(String passCode,String id, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("passCode",passCode)//token
                .add("id",id)//文件id
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.DELBANKFILE,myCallBack);
    }

    /**
     * Sends nothing and only builds a GET URL by plain concatenation. For example, passCode abc
     * and id 7 give DOWNLOADFILE?passCode=abc&id=7. The values are appended exactly as given.
     */
    public static String downloadfile(String passCode,String id){
        return MyUrl.DOWNLOADFILE+"?passCode="+passCode+"&id="+id;
    }

    /**
     * Posts the file id and its new display name; the stored file itself is not sent.
     */
    public static void renameFile(String passCode, String id,String fileShowName, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("passCode",passCode)//token
                .add("id",id)//文件id
                .add("fileShowName",fileShowName)//新文件名称
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.RENAMEFILE,myCallBack);
    }

    //v2
    public static void wxLogin(String code,String deviceCode, String appid, MOkCallBack myCallBack){
        // appid is sent here under the key aid, unlike the other calls, which use the key appid.
        RequestBody requestBody=new FormBody.Builder()
                .add("code",code)//微信code
                .add("deviceCode",deviceCode)//国际代码
                .add("aid",appid)//appid
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.WXLOGIN,myCallBack);
    }

    /**
     * Sends only the token; the v2 route identifies which account to unbind from it.
     */
    public static void unBindWx(String passCode, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("passCode",passCode)//token
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.UNBINDWX,myCallBack);
    }

    /**
     * Registers or binds in a single call, sending the WeChat id as wxid together with the phone,
     * verification code and password.
     */
    public static void regOrBind(String phoneNumber,String verifyCode, String userPwd, String wxid, String appid, MOkCallBack myCallBack){
        RequestBody requestBody=new FormBody.Builder()
                .add("phoneNumber",phoneNumber)//手机号
                .add("verifyCode",verifyCode)//验证码
                .add("userPwd",userPwd)//密码
                .add("wxid",wxid)//wxid
                .add("appid",appid)//appid
                .build();
        OkHttpUtils.MyPost(requestBody, MyUrl.REGORBIND,myCallBack);
    }
}
