package com.wk.mobilesignaar.utils.check;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quasadex.pdf.seal.IPDFSeal;
import com.quasadex.pdf.seal.PDFApplication;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.ProviderManager;
import com.wk.mobilesignaar.bean.GetSealAuthListBean;
import com.wk.mobilesignaar.bean.LoginBean;
import com.wk.mobilesignaar.utils.CertUtil;
import com.wk.mobilesignaar.utils.SPUtils;
import com.wk.mobilesignaar.utils.check.model.PDFSealModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The seal module's calls to the app's backend that the start and the login make, blocking (the
 * callers run them off the main thread): settings sync, login, auto-login, the certificate and
 * seal sync; and the module's helpers: the authorised seals on this device, the PDF viewer's
 * settings, pictures, the contact list's height, the arrow's turn.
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

    /** Shows the toast on the main thread, from whichever thread calls. */
    public static void showShortToast(Context context, String msg) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * commonCert: the given name of this device's signing certificate that the user has bound (""
     * when none); for a person, authSealSN: "certCN--sealSN" of each seal authorised to the user.
     */
    public static void syncCertAndSeal(Context context, boolean isCo, String passCode, String deviceId) throws Exception {
        JSONObject bound = post("mseal/getLoginCertCN", new FormBody.Builder().add("passCode", passCode).build());
        if (bound.getIntValue("status") != 0) {
            throw new Exception(bound.getString("msg"));
        }
        Set<String> certCns = new HashSet<>();
        for (Object o : bound.getJSONArray("data")) {
            certCns.add(((JSONObject) o).getString("certCn"));
        }
        String commonCert = "";
        ProviderManager manager = CertUtil.getProviderManager(context);
        manager.reset();
        for (int i = 0; i < manager.getSignCertCount(); i++) {
            String cn = getCertCn(manager.getSignCert(i));
            if (certCns.contains(cn)) {
                commonCert = cn;
            }
        }
        SPUtils.setString("commonCert", commonCert);
        Set<String> authSealSN = new HashSet<>();
        if (!isCo) {
            GetSealAuthListBean bean = JSON.toJavaObject(post("mseal/getSealAuth1", new FormBody.Builder().add("passCode", passCode)
                    .add("deviceSN", deviceId == null ? "" : deviceId).add("pageNum", "1").add("pageSize", "100").build()), GetSealAuthListBean.class);
            if (bean.getStatus() != 0) {
                throw new Exception(bean.getMsg());
            }
            for (GetSealAuthListBean.DataBean.SealAuthListBean auth : bean.getData().getSealAuthList()) {
                for (GetSealAuthListBean.DataBean.SealAuthListBean.SealDetailAuthListBean detail : auth.getSealDetailAuthList()) {
                    authSealSN.add(detail.getCertCN() + "--" + detail.getSealSn());
                }
            }
        }
        SPUtils.setSet("authSealSN", authSealSN);
    }

    /** The seals of this device that the list authorises (by sealSN), with the authorisation's end and company. */
    public static List<PDFSealModel> filterSealList(GetSealAuthListBean bean) {
        List<PDFSealModel> list = new ArrayList<>();
        for (GetSealAuthListBean.DataBean.SealAuthListBean auth : bean.getData().getSealAuthList()) {
            for (GetSealAuthListBean.DataBean.SealAuthListBean.SealDetailAuthListBean detail : auth.getSealDetailAuthList()) {
                for (IPDFSeal seal : PDFApplication.getSealList()) {
                    if (seal.getSerialNumber().equals(detail.getSealSn())) {
                        PDFSealModel model = new PDFSealModel();
                        model.setIpdfSeal(seal);
                        model.setAuthEnd(auth.getAuthEnd());
                        model.setCompanyName(auth.getCompanyName());
                        list.add(model);
                    }
                }
            }
        }
        return list;
    }

    /** The PDF viewer's settings (its "json" extra) for a document to sign with the user's certificate. */
    public static String signPdf(String path) {
        JSONObject json = new JSONObject();
        json.put("mFilePath", path);
        json.put("pSignCertG", SPUtils.getString("commonCert", ""));
        return json.toJSONString();
    }

    /** Downloads the document (blocking) and gives the PDF viewer's settings to only read it. */
    public static String signPdf_ReadOnly(String url) throws IOException {
        File file = File.createTempFile("log", ".pdf");
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || !"application/pdf".equals(response.header("Content-Type"))) {
                throw new IOException("文件下载失败");
            }
            Files.write(file.toPath(), response.body().bytes());
        }
        JSONObject json = new JSONObject();
        json.put("mFilePath", file.getPath());
        json.put("ReadOnly", "1");
        return json.toJSONString();
    }

    /** The name the backend knows a certificate by: its given name, else its common name. */
    public static String getCertCn(Cert cert) throws Exception {
        String cn = cert.getSubjectItem(7, 0);
        return cn == null || cn.isEmpty() ? cert.getSubjectItem(0, 0) : cn;
    }

    public static File saveBitmapToPNG(Context context, Bitmap bitmap, String path) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static void openRotation(View view, int duration) {
        view.animate().rotation(180).setDuration(duration).start();
    }

    public static void closeRotation(View view, int duration) {
        view.animate().rotation(0).setDuration(duration).start();
    }

    /** Makes the list as high as its first rows (at most that many). */
    public static void setHeight(ListView listView, int rows) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int height = 0, n = Math.min(rows, adapter.getCount());
        for (int i = 0; i < n; i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(0, 0);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(0, n - 1);
        listView.setLayoutParams(params);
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
