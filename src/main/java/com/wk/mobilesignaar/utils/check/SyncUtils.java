package com.wk.mobilesignaar.utils.check;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.database.Cursor;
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
import com.wk.mobilesignaar.utils.check.model.SealRequest;
import com.pelverix.pdf.reader.interf.ISealCreateListener;
import com.pelverix.pdf.reader.util.GetSealByCert;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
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
        PDFApplication.loadCerts();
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

    /** The user's own folder of documents: <ext>/yizhengqian/<phone, else mail, else "空白文档">. */
    private static File userFolder() {
        String name = SPUtils.getString("phoneNumber", "");
        if (name.isEmpty()) {
            name = SPUtils.getString("Email", "");
        }
        return new File(Environment.getExternalStorageDirectory(), "yizhengqian/" + (name.isEmpty() ? "空白文档" : name));
    }

    /** Writes a PDF of one A4 page at destPath, with the lines given (none: a blank page). */
    private static void writePdf(String destPath, String... lines) throws IOException {
        File file = new File(destPath);
        file.getParentFile().mkdirs();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            if (lines.length > 0) {
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 14);
                    content.newLineAtOffset(72, 770);
                    for (String line : lines) {
                        content.showText(line);
                        content.newLineAtOffset(0, -24);
                    }
                    content.endText();
                }
            }
            doc.save(file);
        }
    }

    /** A new blank PDF at destPath (none when it can't be written: the viewer then reports the file missing). */
    public static void copyNewPdf(Context context, String destPath) {
        try {
            writePdf(destPath);
        } catch (IOException e) {
            android.util.Log.e("wkException", e.toString());
        }
    }

    /**
     * The new user's sample document: a PDF in the user's folder, added to the user's local file
     * list as a file received now, so the list, shown newest first, shows it at the head.
     */
    public static void examplePDF(Context context) throws Exception {
        File file = new File(userFolder(), "示例文档.pdf");
        if (!file.exists()) {
            writePdf(file.getPath(), "Sample document", "Open it, then sign it with your seal.");
        }
        String key = "fileJsonArray" + SPUtils.getString("userId", "");
        org.json.JSONArray list = new org.json.JSONArray(SPUtils.getString(key, "[]"));
        for (int i = 0; i < list.length(); i++) {
            if (file.getPath().equals(list.getJSONObject(i).getString("filePath"))) {
                return;
            }
        }
        org.json.JSONObject entry = new org.json.JSONObject();
        entry.put("isSign", "false");
        entry.put("filePath", file.getPath());
        entry.put("receiveTime", System.currentTimeMillis());
        entry.put("fileSize", file.length() / 1024 + "KB");
        list.put(entry);
        SPUtils.setString(key, list.toString());
    }

    /** After a certificate was issued to this device: its certificates and seals synced, and the sample document. */
    public static void example(Context context, String passCode, String imei, Cert cert, boolean isCompany) throws Exception {
        syncCertAndSeal(context, isCompany, passCode, imei);
        examplePDF(context);
    }

    /** A file name the user may give: not empty, at most 50 characters, none of \\ / : * ? " < > |. */
    public static boolean isUserName(String name) {
        return name != null && !name.isEmpty() && name.length() <= 50 && !name.matches(".*[\\\\/:*?\"<>|].*");
    }

    /** A shared stream saved as a file of <ext>/yizhengqian under its display name; its file: URI. */
    public static Uri saveSharedStream(Context context, Uri uri) throws IOException {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        File file = new File(new File(Environment.getExternalStorageDirectory(), "yizhengqian"), new File(name).getName());
        file.getParentFile().mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(uri); FileOutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        }
        return Uri.fromFile(file);
    }

    /** A round red seal with the name around its star, 300 pixels across. */
    public static Bitmap genSealBitmap(Context context, String name) {
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        canvas.drawCircle(150, 150, 140, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(40);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("★", 150, 165, paint);
        paint.setTextSize(name.length() > 6 ? 240f / name.length() : 40);
        canvas.drawText(name, 150, 240, paint);
        return bitmap;
    }

    /** The bitmap as PNG, scaled down until it is at most maxBytes. */
    public static byte[] compressBitmapToBytesBySize(Bitmap bitmap, int maxBytes) {
        while (true) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            if (out.size() <= maxBytes || bitmap.getWidth() < 16) {
                return out.toByteArray();
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 3 / 4, bitmap.getHeight() * 3 / 4, true);
        }
    }

    /**
     * (context: the activity asking.) Has the seal server make the seal for the request's certificate (blocking), then saves it to
     * the user on the backend; throws with the message of whichever refused.
     */
    public static void newSealApplyBind(Context context, SealRequest request) throws Exception {
        Cert cert = Cert.Creator.create(context, request.getCertB64());
        org.json.JSONObject data = new org.json.JSONObject();
        data.put("certB64", request.getCertB64());
        data.put("sealB64", request.getSealB64());
        data.put("sealName", request.getSealName());
        data.put("userType", request.isCo() ? 1 : 0);
        data.put("userName", getCertCn(cert));
        data.put("sealOwner", cert.getSubjectItem(0, 0));
        data.put("sealStart", cert.getNotBefore().getTime());
        data.put("sealExprie", cert.getNotAfter().getTime());
        final String[] answer = new String[2];
        final CountDownLatch done = new CountDownLatch(1);
        new GetSealByCert((android.app.Activity) context).CreateSeal(data.toString(), new ISealCreateListener() {
            @Override
            public void onSealCreateSuccess(String json) {
                answer[0] = json;
                done.countDown();
            }

            @Override
            public void onSealCreateFailed(String message) {
                answer[1] = message;
                done.countDown();
            }
        });
        done.await();
        if (answer[0] == null) {
            throw new Exception(answer[1]);
        }
        JSONObject seal = JSON.parseObject(answer[0]);
        JSONObject saved = post("mseal/saveSeal.do", new FormBody.Builder()
                .add("passCode", request.getPassCode())
                .add("sealName", request.getSealName())
                .add("picPath", java.net.URLEncoder.encode(seal.getString("picture"), "UTF-8"))
                .add("sealType.id", request.getSealType())
                .add("sealSN", seal.getString("sealSerialNumber"))
                .add("sealBase64", seal.getString("sealBase64"))
                .add("deviceSN", request.getDeviceSN())
                .add("certCN", getCertCn(cert))
                .add("sealAuthId", request.getSealId())
                .build());
        if (saved.getIntValue("status") != 0) {
            throw new Exception(saved.getString("msg"));
        }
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
