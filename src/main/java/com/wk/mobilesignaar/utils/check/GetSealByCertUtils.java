/*
 * Requests a new seal from a remote seal server for a given certificate and seal image, and
 * returns the issued seal's details as a JSON string. CreateSeal parses the request into instance
 * fields, then calls run in fixed order: getRandom fetches a random string and a session cookie,
 * interLogin sends an encrypted login ticket built from them, and addSeal posts the seal request
 * with the cookie from the login. addSeal reads the fields CreateSeal set, so the chain works only
 * when entered through CreateSeal.
 */
package com.wk.mobilesignaar.utils.check;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.exception.CertException;
import com.quasadex.seseal.AesUtils;
import com.quasadex.seseal.SealInfo;
import com.quasadex.seseal.tx.seal.TXSealUtil;
import com.pelverix.pdf.reader.beans.SealRandomBean;
import com.pelverix.pdf.reader.http.HttpPostCookieUtil;
import com.wk.mobilesignaar.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSealByCertUtils {
    private Context mApplicationContext;
    /**
     * Request data kept between CreateSeal and addSeal; each CreateSeal call overwrites it.
     */
    private String certB64 = "";
    private int userType = 0;
    private Cert cert;
    private String sealName = "";
    private String sealB64 = "";

    public GetSealByCertUtils(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    /**
     * Expects JSON with string keys certB64, sealB64 and sealName and an integer userType. A
     * missing key or unreadable certificate becomes an Exception with a fixed message. The
     * certificate is built before sealName is read, so a missing sealName fails only after
     * certificate parsing.
     */
    public String CreateSeal(String jsonStr) throws Exception {
        try {
            JSONObject json = new JSONObject(jsonStr);
            certB64 = json.getString("certB64");
            sealB64 = json.getString("sealB64");
            userType = json.getInt("userType");
            cert = Cert.Creator.create(mApplicationContext,certB64);
            sealName = json.getString("sealName");
            return getRandom();
        } catch (JSONException e) {
            e.printStackTrace();
            throw new Exception("JSON解析失败");
        } catch (CertException e) {
            e.printStackTrace();
            throw new Exception("证书操作异常");
        }
    }


    private String getRandom() throws Exception {
        String urlStr = mApplicationContext.getString(R.string.SEALGETRANDOM);
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // getResponseCode sends the request; any status other than 200 closes the connection and
        // fails.
        if (conn.getResponseCode() != 200) {
            conn.disconnect();
            throw new Exception("连接服务器异常");
        } else {
            // The cookie is taken from this first response and sent with the login request.
            String cookie = getCookies(conn);
            StringBuffer buffer = new StringBuffer();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
                conn.disconnect();
            }
            SealRandomBean mBean = JSON.parseObject(buffer.toString(), SealRandomBean.class);
            // The login ticket is the certG resource string, an underscore and the server's random
            // string, encrypted before it is sent.
            String LoginTicket = mApplicationContext.getString(R.string.certG) + "_" + mBean.getRandomString();
            String encryptedLoginTicket = AesUtils.encrypttoStr(LoginTicket, "AES_KEY_16_CHARS");
            return interLogin(encryptedLoginTicket, cookie);
        }
    }

    private String interLogin(String encryptedLoginTicket, String cookie) throws Exception {
        HttpURLConnection conn = null;
        try {
            String urlStr = mApplicationContext.getString(R.string.SEALLOGIN) + "?encryptedLoginTicket=" + encryptedLoginTicket;
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Cookie", cookie);
            // Success needs both HTTP 200 and a Result-Code header of "0". The cookie from this
            // response, not the first one, is passed on to addSeal.
            if (conn.getResponseCode() != 200) {
                throw new Exception("连接服务器异常");
            } else {
                String cookie2 = getCookies(conn);
                String resultCode = conn.getHeaderField("Result-Code");
                Log.e("wkResultCode", "==" + resultCode);
                if (resultCode.equals("0")) {
                    conn.disconnect();
                    return addSeal(cookie2);
                } else {
                    // For a non-zero result code, the body is read only to log it before failing.
                    StringBuffer buffer = new StringBuffer();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    Log.e("wkBuffer", buffer.toString());
                    reader.close();
                    conn.disconnect();
                    throw new Exception("连接服务器异常");
                }
            }
        } catch (Exception e) {
            // Every failure in the try block, including one thrown from addSeal, is caught here
            // and rethrown with the login failure message. Callers therefore cannot tell a login
            // error from a seal-creation error.
            Log.e("wkInterLoginException", e.toString());
            if (conn != null) {
                conn.disconnect();
            }
            throw new Exception("登录签章服务器异常");
        }

    }

    /**
     * Posts the request fields plus values from the certificate: two subject items chosen by
     * index, and its validity start and end as epoch-millisecond strings. The response counts as
     * success only if its text contains "sealB64". That value is then parsed into SealInfo and
     * copied field by field into the returned JSON with code "0".
     */
    private String addSeal(String cookie) throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("certB64", certB64);
        map.put("sealB64", sealB64);
        map.put("sealName", sealName);
        map.put("userType", userType + "");
        map.put("userName", cert.getSubjectItem(7, 0));
        map.put("sealOwner", cert.getSubjectItem(0, 0));
        map.put("sealStart", cert.getNotBefore().getTime() + "");
        map.put("sealExprie", cert.getNotAfter().getTime() + "");
        String urlStr = mApplicationContext.getString(R.string.SEALADDSEAL);
        String resp = HttpPostCookieUtil.getHttp().postRequset(urlStr, map, cookie);
        Log.e("wkresp", resp);
        if (!resp.contains("sealB64")) {
            throw new Exception("新办失败");
        }
        JSONObject json = new JSONObject();
        try {
            String sealData = new JSONObject(resp).getString("sealB64");
            SealInfo sealInfoWrapper = new TXSealUtil().parseSeal(sealData);
            json.put("code", "0");
            json.put("msg", "新办成功");
            json.put("version", sealInfoWrapper.getVersion());
            json.put("sealSerialNumber", sealInfoWrapper.getSealSerialNumber() + "");
            json.put("algorithmIdentifier", sealInfoWrapper.getAlgorithmIdentifier() + "");
            json.put("sealVersion", sealInfoWrapper.getSealVersion() + "");
            json.put("sealType", sealInfoWrapper.getSealType());
            json.put("sealIdentifier", sealInfoWrapper.getSealIdentifier());
            json.put("sealName", sealInfoWrapper.getSealName() + "");
            json.put("sealIssuer", sealInfoWrapper.getSealIssuer() + "");
            json.put("sealUser", sealInfoWrapper.getSealUser() + "");
            json.put("sealHolder", sealInfoWrapper.getSealHolder() + "");
            json.put("sealHolderPhone", sealInfoWrapper.getSealHolderPhone() + "");
            json.put("sealHolderId", sealInfoWrapper.getSealHolderId() + "");
            json.put("certBindingType", sealInfoWrapper.getCertBindingType());
            json.put("certBindingName", sealInfoWrapper.getCertBindingName() + "");
            json.put("certBindingValue", sealInfoWrapper.getCertBindingValue() + "");
            json.put("issuerTime", sealInfoWrapper.getIssuerTime().getTime() + "");
            json.put("width", sealInfoWrapper.getWidth());
            json.put("height", sealInfoWrapper.getHeight());
            json.put("pictureType", sealInfoWrapper.getPictureType() + "");
            // picture carries the image sent in the request, not one taken from the parsed seal.
            json.put("picture", sealB64 + "");
            json.put("beginDate", sealInfoWrapper.getBeginDate().getTime() + "");
            json.put("endDate", sealInfoWrapper.getEndDate().getTime() + "");
            json.put("sealIssuerCertInfoDN", sealInfoWrapper.getSealIssuerCertInfoDN());
            json.put("sealIssuerCertInfoSN", sealInfoWrapper.getSealIssuerCertInfoSN() + "");
            json.put("sealIssuerCertInfoNotAfter", sealInfoWrapper.getSealIssuerCertInfoNotAfter().getTime() + "");
            json.put("cert", sealInfoWrapper.getCert() + "");
            json.put("sealMakerCert", sealInfoWrapper.getSealMakerCert() + "");
            json.put("tbSign", sealInfoWrapper.getTbSign());
            json.put("signedData", sealInfoWrapper.getSignedData());
            json.put("sealBase64", sealInfoWrapper.getSealBase64() + "");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new Exception("JSON数据解析失败");
        }
        return json.toString();
    }

    // 取最后一个 Set-Cookie 头中分号前的部分
    private static String getCookies(HttpURLConnection conn) {
        String cookieVal = "";
        String key = "";
        // Index starts at 1 because index 0 is the status line, whose key is null and would end
        // the loop at once; the loop stops at the first index with no header. Earlier cookies are
        // overwritten, and with none the result is "".
        for (int i = 1; (key = conn.getHeaderFieldKey(i)) != null; i++) {
            if (key.equalsIgnoreCase("set-cookie")) {
                cookieVal = conn.getHeaderField(i);
                int end = cookieVal.indexOf(";");
                if (end >= 0) {
                    cookieVal = cookieVal.substring(0, end);
                }
            }
        }
        return cookieVal;
    }
}
