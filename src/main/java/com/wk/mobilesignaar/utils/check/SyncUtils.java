package com.wk.mobilesignaar.utils.check;

import android.content.Context;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.wk.mobilesignaar.bean.LoginBean;
import com.wk.mobilesignaar.utils.SPUtils;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The seal module's calls to the app's backend that the start and the login make, blocking (the
 * callers run them off the main thread): settings sync, login, auto-login.
 */
public class SyncUtils {
    /** The backend's v1 base: BaseIP read once from the system property "MyUrl.BaseIP", as the app's MyUrl. */
    private static final String BASE_URL = System.getProperty("MyUrl.BaseIP", "http://sign.vendor.example:84/") + "yizhengqian/interface/v1/";
    /** The settings Setting.getSetting reads from the preferences. */
    private static final String SETTINGS = "fileType,allowRealName,d2pUrl,projectid,showReg,showWX,seal,template,appmark,writingRec";
    private static final OkHttpClient client = new OkHttpClient();

    /** Fetches the server's settings into the preferences; throws with the server's message when refused. */
    public static void initSetting(Context context) throws Exception {
        JSONObject answer = post("getSettings", new FormBody.Builder().add("keys", SETTINGS).build());
        if (answer.getIntValue("status") != 0) {
            throw new Exception(answer.getString("msg"));
        }
        JSONObject data = answer.getJSONObject("data");
        if (data != null) {
            for (String key : data.keySet()) {
                SPUtils.setString(key, data.getString(key));
            }
        }
    }

    public static LoginBean login(Context context, String account, String pwd, String deviceId, String appid) throws Exception {
        return JSON.toJavaObject(post("login", new FormBody.Builder()
                .add("pnoraccount", account)
                .add("userPwd", pwd)
                .add("deviceCode", deviceId == null ? "" : deviceId)
                .add("appid", appid)
                .build()), LoginBean.class);
    }

    public static LoginBean autoLogin(Context context, String passCode) throws Exception {
        return JSON.toJavaObject(post("autologin", new FormBody.Builder().add("passCode", passCode).build()), LoginBean.class);
    }

    /** The backend's iscompany: "1" is a company (unit), anything else a person. */
    public static boolean isCo(String iscompany) {
        return "1".equals(iscompany);
    }

    public static void showShortToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    private static JSONObject post(String path, RequestBody body) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(BASE_URL + path).post(body).build()).execute()) {
            String s = response.body().string();
            if (!response.isSuccessful() || s.contains("<html>")) {
                throw new IOException("无法从后台拿到数据");
            }
            return JSON.parseObject(s);
        }
    }
}
