package com.wk.mobilesignaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.enroll.OnlineEnroll;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.wk.mobilesign.Start;
import com.wk.mobilesign.application.MyApplication;
import com.wk.mobilesignaar.activity.SignActivity;
import com.wk.mobilesignaar.activity.ToScanActivity;
import com.wk.mobilesignaar.http.MyUrl;
import com.wk.mobilesignaar.settings.Mthd;
import com.wk.mobilesignaar.settings.Setting;
import com.wk.mobilesignaar.utils.AppUtils;
import com.wk.mobilesignaar.utils.CertUtil;
import com.wk.mobilesignaar.utils.SPUtils;
import com.wk.mobilesignaar.utils.WKUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Backend;

/**
 * The seal module's jobs, as a user runs them from the app logged in (the module's own login,
 * Mthd.loginSync, as the app's login screen calls the same SyncUtils), against the stand-in
 * servers (the jobs that reach the seal-making server are in SealServerModuleJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SealModuleJobsTest {
    private static String base;
    private static int users;

    /**
     * The stand-in servers on 127.0.0.1:8090, the port of the resource BaseSEALURL (the seal-making
     * server), waiting while another run holds it; the app's settings pointed at them (the module
     * reads them once, so both classes of the module's jobs use this one port).
     */
    @BeforeClass
    public static void servers() throws Exception {
        swapProviders(true);
        java.security.Security.addProvider(new org2.bouncycastle.jce.provider.BouncyCastleProvider());
        java.security.Security.addProvider(new org3.bouncycastle.jce.provider.BouncyCastleProvider());
        for (long end = System.currentTimeMillis() + 600000; ; Thread.sleep(1000)) {
            try {
                point(stubs.server.Main.start(stubs.server.Main.DEFAULT_PORT));
                return;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** Points the app's settings (MyUrl's system properties) at the stand-in servers on port. */
    public static void point(int port) {
        String ip = "http://127.0.0.1:" + port + "/";
        System.setProperty("MyUrl.BaseIP", ip);
        System.setProperty("MyUrl.ONLINE_URL", ip + "app/interface/");
        base = ip + "yizhengqian/interface/v1/";
    }

    @AfterClass
    public static void stop() {
        stubs.server.Main.stop();
        swapProviders(false);
    }

    /**
     * The providers the code registers by name ("BC2", "BC3") are the JVM's, while each Robolectric
     * sandbox loads its own copy of their classes: this class's sandbox registers its own, the
     * others' are put back after it (as the PDF jobs' test).
     */
    static final java.security.Provider[] others = new java.security.Provider[2];

    static void swapProviders(boolean in) {
        String[] names = {"BC2", "BC3"};
        for (int i = 0; i < names.length; i++) {
            if (in) {
                others[i] = java.security.Security.getProvider(names[i]);
            }
            java.security.Security.removeProvider(names[i]);
            if (!in && others[i] != null) {
                java.security.Security.addProvider(others[i]);
            }
        }
    }

    /**
     * A user as the app leaves one logged in: registered and verified, a certificate of theirs
     * enrolled into a soft keystore of this device and bound, logged in by Mthd.loginSync.
     * Returns the passCode.
     */
    public static String loggedIn(String name, boolean company, boolean sm2) throws Exception {
        return loggedIn(name, company, sm2, true);
    }

    /** As above; without a certificate the user is not yet verified (real-name receipt gives both). */
    static String loggedIn(String name, boolean company, boolean sm2, boolean withCert) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String account = company ? "co" + (++users) + "@example.com" : "1390000" + String.format("%04d", ++users);
        if (company) {
            post("getMailCodes", "email", account);
            post("regCompany", "email", account, "emailVerifyCode", Backend.code(account), "userPwd", "pass-1", "companyName", name.isEmpty() ? "示例公司" : name);
        } else {
            post("codes", "phoneNumber", account);
            post("regUser", "phoneNumber", account, "verifyCode", Backend.code(account), "userPwd", "pass-1");
        }
        String passCode = post("login", "pnoraccount", account, "userPwd", "pass-1").getJSONObject("data").getString("passCode");
        post("updateUser", "passCode", passCode, "name", withCert ? name : "", "idCard", "110101199001011234", "userIdentity", withCert ? "1" : "0",
                "iscompany", company ? "1" : "0", "companyName", company ? name : "");
        if (withCert) {
            enrolAndBind(app, name, company, sm2, passCode);
        }

        return login(account, "pass-1", company ? "1" : "0");
    }

    /** Logs in as the app does (Mthd.loginSync); the passCode. */
    static String login(String account, String pwd, String userType) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        String[] result = new String[1];
        Mthd.loginSync(app, account, pwd, userType, new Mthd.LoginCallback() {
            public void onPreExecute() {
            }

            public void onSuccess() {
                result[0] = "success";
            }

            public void onFailure(String errorMessage) {
                result[0] = "" + errorMessage;
            }
        });
        Start.until(() -> result[0] != null);
        assertEquals("success", result[0]);
        return SPUtils.getString("passCode", "");
    }

    /** A certificate of the user's enrolled into a soft keystore of this device and bound to them. */
    static void enrolAndBind(Application app, String name, boolean company, boolean sm2, String passCode) throws Exception {
        Device device = CertUtil.getProviderManager(app).createFileDevice(name + WKUtils.GetStringDateOnlyNumber(), FileType.BKS, ProviderManager.FileDevicePosition.Memory);
        device.open();
        device.login("123456");
        OnlineEnroll enroll = new OnlineEnroll(app, MyUrl.getInstance(app).getOnlineUrl());
        RequestForm form = new RequestForm();
        form.SetStringItem("ProjectID", "");
        form.SetStringItem("DivID", company ? "单位" : "个人");
        form.SetStringItem("UserName", name);
        form.SetStringItem("OperatorName", name);
        enroll.doNew(enroll.requestNew(form), device, WKUtils.GetUniversalCodeUtils(), name, sm2);
        post("bindingCertCnByPassCode", "passCode", passCode, "signCertB64",
                Base64.getEncoder().encodeToString(device.getSignCert(0).getX509Certificate().getEncoded()),
                "deviceType", device.getDeviceInfo().getDeviceName(), "authSeal", "0", "phoneDeviceSN", "");
    }

    /** The business system places an order: its serviceNo and the QR code's text. */
    static JSONObject order(String... fields) throws Exception {
        return post("bizOrder", fields).getJSONObject("data");
    }

    static JSONObject orderRow(String serviceNo) {
        for (JSONObject o : Backend.table("orders")) {
            if (o.getString("serviceNo").equals(serviceNo)) {
                return o;
            }
        }
        return null;
    }

    /** The activity the given one started, built as Android would (null when none within the wait). */
    static Activity next(Activity from) throws Exception {
        Start.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        Start.show(a);
        return a;
    }

    static Bitmap qr(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                b.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return b;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static JSONObject post(String path, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        JSONObject answer = JSON.parseObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
        assertEquals(answer.getString("msg"), 0, answer.getIntValue("status"));
        return answer;
    }

    /**
     * The host's login (Mthd.loginSync: settings, login, certificate sync; Setting
     * reads the server's settings); the main tab's scan (AppUtils.toScan): the scanner decodes the
     * order's QR code from the camera, the order is fetched and dispatched by its type (1: sign);
     * an unknown order and an empty passCode end in the code's message.
     */
    @Test
    public void scanAndDispatch_hostCalls() throws Exception {
        String passCode = loggedIn("张扫码", false, false);
        assertEquals("张扫码", SPUtils.getString("commonCert", ""));
        assertEquals(System.getProperty("MyUrl.BaseIP") + "d2p/", Setting.getSetting(RuntimeEnvironment.getApplication(), "d2pUrl"));
        String userId = SPUtils.getString("userId", "");
        JSONObject o = order("opType", "1", "appName", "网上银行", "userId", userId, "originalB64", Base64.getEncoder().encodeToString("转账100元".getBytes("UTF-8")));
        standin.Camera.show(qr(o.getString("qrText")));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.toScan(host, "");
        Activity toScan = next(host);
        Intent scan = shadowOf(toScan).getNextStartedActivity();
        Activity capture = Robolectric.buildActivity(Class.forName(scan.getComponent().getClassName()).asSubclass(Activity.class), scan).setup().get();
        Start.until(capture::isFinishing);
        shadowOf(toScan).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        Activity sign = next(toScan);
        assertEquals(SignActivity.class, sign.getClass());
        assertTrue(toScan.isFinishing());

        ToScanActivity unknown = Robolectric.buildActivity(ToScanActivity.class, new Intent().putExtra("passCode", passCode)
                .putExtra("serviceNo", "SN-none").putExtra("userIdentity", "1").putExtra("userId", userId)).setup().get();
        Start.until(() -> "业务不存在".equals(toast()));
        ToScanActivity noPass = Robolectric.buildActivity(ToScanActivity.class, new Intent().putExtra("serviceNo", o.getString("serviceNo"))).setup().get();
        assertEquals("passCode为空", toast());
        assertTrue(noPass.isFinishing());
    }

    /** The order's screen, opened as the app's push or file screens do: AppUtils.toScan with its serviceNo. */
    static Activity scanned(String serviceNo) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.toScan(host, serviceNo);
        return next(next(host));
    }

    /**
     * Sign confirm; the device signs the order's data and the server checks it against the
     * bound certificate (RSA: a soft keystore's SM2 container signs no request before its
     * certificate, so none is enrolled here).
     */
    @Test
    public void signConfirm() throws Exception {
        loggedIn("王签名", false, false);
        String original = Base64.getEncoder().encodeToString("登录 政务网".getBytes("UTF-8"));
        String serviceNo = order("opType", "0", "appName", "政务网", "userId", "everybody", "originalB64", original).getString("serviceNo");
        Activity sign = scanned(serviceNo);
        assertEquals("政务网登录确认", ((TextView) sign.findViewById(R.id.tv_sign_app_name)).getText().toString());
        sign.findViewById(R.id.tv_sign_confirm).performClick();
        Start.until(() -> "数据发送成功".equals(toast()));
        assertEquals("signed", orderRow(serviceNo).getString("state"));
    }

    /** Encrypt confirm hands the user's encryption certificate to the order. */
    @Test
    public void encryptConfirm() throws Exception {
        loggedIn("赵加密", false, false);
        String serviceNo = order("opType", "12", "appName", "邮件", "userId", SPUtils.getString("userId", "")).getString("serviceNo");
        Activity encrypt = scanned(serviceNo);
        encrypt.findViewById(R.id.tv_encrypt_confirm).performClick();
        Start.until(() -> "数据发送成功".equals(toast()));
        assertEquals("done", orderRow(serviceNo).getString("state"));
        assertTrue(orderRow(serviceNo).getString("encryptCertB64").length() > 100);
    }

    /**
     * Decrypt confirm: the server enveloped the keys to the user's certificate; the device
     * opens them and reaches the symmetric step, where the licence check refuses: the order gets
     * the code's error.
     */
    @Test
    public void decryptEndsAtLicence() throws Exception {
        loggedIn("钱解密", false, false);
        String serviceNo = order("opType", "13", "appName", "邮件", "userId", "everybody").getString("serviceNo");
        Activity decrypt = scanned(serviceNo);
        decrypt.findViewById(R.id.tv_decrypt_confirm).performClick();
        Start.until(() -> "解密失败".equals(toast()));
        Start.until(() -> "-1".equals(orderRow(serviceNo).getString("errorCode")));
        assertEquals("P7解密失败", orderRow(serviceNo).getString("errorMsg"));
        assertTrue(orderRow(serviceNo).getString("nkey").length() > 100);
    }
}
