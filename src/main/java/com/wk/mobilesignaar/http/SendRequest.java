/*
 * Wraps each server endpoint of the app in one static method that packs its arguments into a
 * request body and hands it, with the endpoint URL from MyUrl.getInstance(context), to
 * OkHttpUtils.MyPost. The response reaches the caller only through the MOkCallBack passed in. Most
 * methods send URL-encoded forms, and the two upload methods send multipart bodies.
 * getSealUseRecord issues a GET to a URL the caller supplies, while the two download methods send
 * nothing and only return a GET URL string. The class holds no state, so its methods can be called
 * in any order.
 */
package com.wk.mobilesignaar.http;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class SendRequest {
    /**
     * Form field names are sent exactly as written here and must match what the server reads. Each
     * value goes through FormBody.Builder.add, which throws on a null value, so a null argument
     * fails before any request is sent.
     */
    public static void getSignResult(Context context, String passCode, String serviceNo, MOkCallBack myCallBack) {
        RequestBody formBody = new FormBody.Builder()
                .add("passCode", passCode)
                .add("serviceNo", serviceNo)
                .build();
        OkHttpUtils.MyPost(formBody, MyUrl.getInstance(context).getSignResult(), myCallBack);
    }

    /**
     * This is the first of three qrCodeSign overloads that all post to the same qrCodeSign URL.
     * Java picks among them by the number of String arguments: six here (with encryptCertB64),
     * five in the bakkey form and four in the errorCode/errorMsg form. Changing one overload's
     * parameter list can quietly move existing callers onto another overload that sends different
     * fields.
     */
    public static void qrCodeSign(Context context, String serviceNo, String passCode, String certCn, String signature, String bakkey, String encryptCertB64, MOkCallBack myCallBack) {

        RequestBody formBody = new FormBody.Builder()
                .add("serviceNo", serviceNo)
                .add("passCode", passCode)
                .add("certCn", certCn)
                .add("signature", signature)
                .add("bakkey", bakkey)
                .add("encryptCertB64", encryptCertB64)
                .build();
        OkHttpUtils.MyPost(formBody, MyUrl.getInstance(context).qrCodeSign(), myCallBack);
    }

    public static void qrCodeSeal(Context context, String serviceNo, String passCode, String certCn, String signature, MOkCallBack myCallBack) {

        RequestBody formBody = new FormBody.Builder()
                .add("serviceNo", serviceNo)
                .add("passCode", passCode)
                .add("certCn", certCn)
                .add("signature", signature)
                .build();
        OkHttpUtils.MyPost(formBody, MyUrl.getInstance(context).qrCodeSeal(), myCallBack);
    }

    /**
     * Unlike the other methods, this takes a complete URL and sends a GET with no body, so any
     * query parameters must already be part of url.
     */
    public static void getSealUseRecord(String url, MOkCallBack myCallBack) {
        OkHttpUtils.MyGet(url, myCallBack);
    }

    public static void saveSealHash(Context context, String serviceNo, String sealB64, String sealhash, String signatureCertB64, MOkCallBack myCallBack) {
        RequestBody formBody = new FormBody.Builder()
                .add("serviceNo", serviceNo)
                .add("sealB64", sealB64)
                .add("sealhash", sealhash)
                .add("signatureCertB64", signatureCertB64)
                .build();
        OkHttpUtils.MyPost(formBody, MyUrl.getInstance(context).saveSealHash(), myCallBack);
    }

    public static void getSealHash(Context context, String serviceNo, MOkCallBack myCallBack) {
        RequestBody formBody = new FormBody.Builder()
                .add("serviceNo", serviceNo)
                .build();
        OkHttpUtils.MyPost(formBody, MyUrl.getInstance(context).getSealHash(), myCallBack);
    }

    public static void saveSealAuthLog(Context context, String passCode, String userid, String sealSN, String sealFileName, MOkCallBack myCallBack) {
        // The key user.id is sent with its dot as one flat form field name; the body itself has no
        // nesting.
        RequestBody formBody = new FormBody.Builder()
                .add("passCode", passCode)
                .add("user.id", userid)
                .add("sealSN", sealSN)
                .add("sealFileName", sealFileName)
                .build();
        OkHttpUtils.MyPost(formBody, MyUrl.getInstance(context).saveSealAuthLog(), myCallBack);
    }

    public static void certListQuery(Context context, String username, MOkCallBack myCallBack) {
        // isEncode is always sent as the fixed value 1; only username varies between calls.
        RequestBody formBody = new FormBody.Builder()
                .add("isEncode", "1")
                .add("username", username)
                .build();
        OkHttpUtils.MyPost(formBody, MyUrl.getInstance(context).getCertListQuery(), myCallBack);
    }

    /**
     * Sends the file as a single multipart part named file. The part's filename is the file's own
     * name, and its type is application/octet-stream whatever the real content is.
     */
    public static void uploadImgFile2template(Context context, File file, MOkCallBack myCallBack) {
        // 创建一个RequestBody
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // RequestBody.create with a File reads the file only when the body is written, not here.
        // The file must therefore still exist and be readable when the request actually goes out.
        RequestBody formBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        builder.addFormDataPart("file", file.getName(), formBody);
        RequestBody requestBody = builder.build();
        OkHttpUtils.MyPost(requestBody, MyUrl.getInstance(context).imgToSeal(), myCallBack);
    }

    public static void updateUser(Context context, String passCode, String phoneNumber, String idCard, String name, String userIdentity, String checkRealId, String companymail, String iscompany, String appid, MOkCallBack myCallBack) {
        RequestBody formBody = new FormBody.Builder()
                .add("passCode", passCode)
                .add("phoneNumber", phoneNumber)
                .add("idCard", idCard)
                .add("name", name)
                .add("userIdentity", userIdentity)
                .add("checkRealId", checkRealId)
                .add("companymail", companymail)
                .add("iscompany", iscompany)
                .add("appid", appid)
                .build();
        OkHttpUtils.MyPost(formBody, MyUrl.getInstance(context).updateUser(), myCallBack);
    }

    /**
     * Identifies the user by phoneNumber and email. bindingCertCnByPassCode sends the same
     * certificate and device fields but keys the user by passCode instead.
     */
    public static void bindingCertCn(Context context, String phoneNumber, String email, String signCertB64, String deviceType, String authSeal, String phoneDeviceSN, MOkCallBack myCallBack) {
        RequestBody formBody = new FormBody.Builder()
                .add("phoneNumber", phoneNumber)
                .add("email", email)
                .add("signCertB64", signCertB64)
                .add("deviceType", deviceType)
                .add("authSeal", authSeal)
                .add("phoneDeviceSN", phoneDeviceSN)
                .build();
        OkHttpUtils.MyPost(formBody, MyUrl.getInstance(context).bindingCertCn(), myCallBack);
    }

    public static void bindingCertCnByPassCode(Context context, String passCode, String signCertB64, String deviceType, String authSeal, String phoneDeviceSN, MOkCallBack myCallBack) {
        RequestBody formBody = new FormBody.Builder()
                .add("passCode", passCode)
                .add("signCertB64", signCertB64)
                .add("deviceType", deviceType)
                .add("authSeal", authSeal)
                .add("phoneDeviceSN", phoneDeviceSN)
                .build();
        OkHttpUtils.MyPost(formBody, MyUrl.getInstance(context).bindingCertCnByPassCode(), myCallBack);
    }

    /**
     * sealTypeId goes out under the dotted key sealType.id. Argument order matches form order, and
     * with nine adjacent String parameters a swapped argument still compiles.
     */
    public static void saveSeal(Context context, String passCode, String sealName, String picPath, String sealTypeId, String sealSN, String sealBase64, String deviceSN, String certCN, String sealAuthId, MOkCallBack myCallBack) {
        RequestBody formBody = new FormBody.Builder()
                .add("passCode", passCode)
                .add("sealName", sealName)
                .add("picPath", picPath)
                .add("sealType.id", sealTypeId)
                .add("sealSN", sealSN)
                .add("sealBase64", sealBase64)
                .add("deviceSN", deviceSN)
                .add("certCN", certCN)
                .add("sealAuthId", sealAuthId)
                .build();
        OkHttpUtils.MyPost(formBody, MyUrl.getInstance(context).saveSeal(), myCallBack);
    }

    /**
     * Paging values arrive as strings and are sent as given, for example pageNum "1" and pageSize
     * "10"; nothing here checks their range.
     */
    public static void getMySealAuth(Context context, String passCode, String pageNum, String pageSize, MOkCallBack myCallBack) {
        RequestBody formBody = new FormBody.Builder()
                .add("passCode", passCode)
                .add("pageNum", pageNum)
                .add("pageSize", pageSize)
                .build();
        OkHttpUtils.MyPost(formBody, MyUrl.getInstance(context).getMySealAuth(), myCallBack);
    }

    public static void getSealAuthLog(Context context, String passCode, String sealSN, String sealId, String toUserId, String sealAuthId, MOkCallBack myCallBack) {
        RequestBody formBody = new FormBody.Builder()
                .add("passCode", passCode)
                .add("sealSN", sealSN)
                .add("sealId", sealId)
                .add("toUserId", toUserId)
                .add("sealAuthId", sealAuthId)
                .build();
        OkHttpUtils.MyPost(formBody, MyUrl.getInstance(context).getSealAuthLog(), myCallBack);
    }

    /**
     * Argument order differs from field order here. sealDetailId is the first String but is sent
     * last as tSealDetail.id, and name and phoneNumber go out under toUser.name and
     * toUser.phoneNumber. A swapped argument among these adjacent Strings still compiles.
     */
    public static void sealAuth(Context context, String sealDetailId, String passCode, String sealId, String name, String phoneNumber, String authCode, String authStart, String authEnd, MOkCallBack myCallBack) {
        RequestBody formBody = new FormBody.Builder()
                .add("passCode", passCode)
                .add("seal.id", sealId)
                .add("toUser.name", name)
                .add("toUser.phoneNumber", phoneNumber)
                .add("authCode", authCode)
                .add("authStart", authStart)
                .add("authEnd", authEnd)
                .add("tSealDetail.id", sealDetailId)
                .build();
        OkHttpUtils.MyPost(formBody, MyUrl.getInstance(context).sealAuth(), myCallBack);
    }

    public static void getSealDetailByUser(Context context, String passCode, String certCn, MOkCallBack myCallBack) {
        RequestBody formBody = new FormBody.Builder()
                .add("passCode", passCode)
                .add("certCn", certCn)
                .build();
        OkHttpUtils.MyPost(formBody, MyUrl.getInstance(context).getSealDetailByUser(), myCallBack);
    }

    public static void getSealCountBySn(Context context, String passCode, String sealSN, MOkCallBack myCallBack) {
        RequestBody formBody = new FormBody.Builder()
                .add("passCode", passCode)
                .add("sealSN", sealSN)
                .build();
        OkHttpUtils.MyPost(formBody, MyUrl.getInstance(context).getSealCountBySn(), myCallBack);
    }

    public static void updateSealAuthStatus(Context context, String passCode, String status, String id, MOkCallBack myCallBack) {
        RequestBody formBody = new FormBody.Builder()
                .add("passCode", passCode)
                .add("status", status)
                .add("id", id)
                .build();
        OkHttpUtils.MyPost(formBody, MyUrl.getInstance(context).updateSealAuthStatus(), myCallBack);
    }

    /**
     * This is the five-String qrCodeSign overload: the same fields as the encryptCertB64 form,
     * minus encryptCertB64.
     */
    public static void qrCodeSign(Context context, String serviceNo, String passCode, String certCn, String signature, String bakkey, MOkCallBack myCallBack) {

        RequestBody formBody = new FormBody.Builder()
                .add("serviceNo", serviceNo)
                .add("passCode", passCode)
                .add("certCn", certCn)
                .add("signature", signature)
                .add("bakkey", bakkey)
                .build();
        OkHttpUtils.MyPost(formBody, MyUrl.getInstance(context).qrCodeSign(), myCallBack);
    }

    /**
     * This is the four-String overload. It sends errorCode and errorMsg in place of certCn,
     * signature and bakkey, to the same URL as the other two overloads.
     */
    public static void qrCodeSign(Context context, String serviceNo, String passCode, String errorCode, String errorMsg, MOkCallBack myCallBack) {

        RequestBody formBody = new FormBody.Builder()
                .add("serviceNo", serviceNo)
                .add("passCode", passCode)
                .add("errorCode", errorCode)
                .add("errorMsg", errorMsg)
                .build();
        OkHttpUtils.MyPost(formBody, MyUrl.getInstance(context).qrCodeSign(), myCallBack);
    }

    public static void getSettings(Context context, String appid, String keys, MOkCallBack myCallBack) {
        RequestBody formBody = new FormBody.Builder()
                .add("appid", appid)
                .add("keys", keys)
                .build();
        OkHttpUtils.MyPost(formBody, MyUrl.getInstance(context).getSettings(), myCallBack);
    }

    /**
     * Builds a GET URL without sending anything. passCode and id are appended as given, with no
     * URL encoding, after a ? that assumes the base URL has no query of its own. For example,
     * passCode abc and id 7 give the base URL followed by ?passCode=abc&id=7.
     */
    public static String downloadLogfile(Context context, String passCode, String id) {
        return (MyUrl.getInstance(context).downloadLogfile() + "?passCode=" + passCode + "&id=" + id);
    }

    public static void qryFileBanklist(Context context, String passCode, String pageNum, String pageSize, MOkCallBack myCallBack) {
        RequestBody formBody = new FormBody.Builder()
                .add("passCode", passCode)
                .add("pageNum", pageNum)
                .add("pageSize", pageSize)
                .build();
        OkHttpUtils.MyPost(formBody, MyUrl.getInstance(context).qryFileBanklist(), myCallBack);
    }

    /**
     * passCode, fileHash and fileBankLogId are always sent. The file part and id are added only
     * when present, so one call can carry a file, an id, both or neither.
     */
    public static void uploadFileBank(Context context, String passCode, String fileHash, String filePath, String id, String fileBankLogId, String fileShowName, MOkCallBack myCallBack) {
        MultipartBody.Builder multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("passCode", passCode)
                .addFormDataPart("fileHash", fileHash)
                .addFormDataPart("fileBankLogId", fileBankLogId);
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            // The part's filename is fileShowName when that is non-empty, otherwise the file's own
            // name. For filePath /sdcard/a.pdf and an empty fileShowName the filename is a.pdf.
            // The file is read only when the request is written, so it must exist at that point.
            multipartBody.addFormDataPart("fileBankFile", fileShowName == null || TextUtils.isEmpty(fileShowName) ? file.getName() : fileShowName, RequestBody.create(MediaType.parse("application/octet-stream"), file));
        }
        // TextUtils.isEmpty treats null and "" alike, so either value leaves the id field out
        // entirely instead of sending it blank.
        if (!TextUtils.isEmpty(id)) {
            multipartBody.addFormDataPart("id", id);
        }
        RequestBody formBody = multipartBody.build();
        OkHttpUtils.MyPost(formBody, MyUrl.getInstance(context).uploadFileBank(), myCallBack);
    }

    public static void delBankfile(Context context, String passCode, String id, MOkCallBack myCallBack) {
        RequestBody formBody = new FormBody.Builder()
                .add("passCode", passCode)
                .add("id", id)
                .build();
        OkHttpUtils.MyPost(formBody, MyUrl.getInstance(context).delBankfile(), myCallBack);
    }

    /**
     * Follows the same pattern as downloadLogfile but uses the downloadfile base URL; the values
     * are again appended without encoding.
     */
    public static String downloadfile(Context context, String passCode, String id) {
        return (MyUrl.getInstance(context).downloadfile() + "?passCode=" + passCode + "&id=" + id);
    }
}
