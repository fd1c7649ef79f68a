package com.tellafen.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.wk.mobilesign.Start;
import com.wk.mobilesign.activity.IDReceive.NewCertActivity;
import com.wk.mobilesign.activity.Login.LoginActivity;
import com.wk.mobilesign.activity.Login.RegisterSuccess3Activity;
import com.wk.mobilesign.activity.MainActivity;
import com.wk.mobilesign.application.MyApplication;
import com.wk.mobilesign.utils.SPUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import stubs.server.Backend;
import stubs.server.Identity;

/** The identity checks (issue 10), from the screens the app's registration and mine pages open, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdentityJobsTest {
    private static String base;

    @BeforeClass
    public static void servers() throws Exception {
        base = "http://127.0.0.1:" + Start.servers() + "/yizhengqian/interface/";
    }

    @AfterClass
    public static void stop() {
        stubs.server.Main.stop();
    }

    /** The next activity of this class the app starts (by name or by its action in the manifest). */
    static Intent started(Class<?> expected) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] found = new Intent[1];
        try {
            Start.until(() -> {
                for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                    ResolveInfo r = i.getComponent() == null ? app.getPackageManager().resolveActivity(i, 0) : null;
                    String name = i.getComponent() != null ? i.getComponent().getClassName() : r == null ? null : r.activityInfo.name;
                    if (expected.getName().equals(name)) {
                        found[0] = i.getComponent() == null ? new Intent(i).setClassName(app, name) : i;
                    }
                }
                return found[0] != null;
            });
        } catch (AssertionError e) {
            throw new AssertionError("no " + expected.getSimpleName() + "; told " + ShadowToast.getTextOfLatestToast());
        }
        return found[0];
    }

    static <T extends Activity> T next(Class<T> expected) throws Exception {
        return Robolectric.buildActivity(expected, started(expected)).setup().get();
    }

    /** The screen started for a result runs, and its result goes back to the caller. */
    static void result(Activity caller, Class<? extends Activity> screen) throws Exception {
        Intent i = started(screen);
        Activity a = Robolectric.buildActivity(screen, i).setup().get();
        shadowOf(caller).receiveResult(i, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** A registered user logged in through the login screen, on the main screen's mine tab. */
    private static MainActivity mine(String phone) throws Exception {
        post("v1/codes", "phoneNumber", phone);
        post("v2/user/regOrBind", "phoneNumber", phone, "verifyCode", Backend.code(phone), "userPwd", "pass-" + phone, "wxid", "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        for (int id : new int[]{com.wk.mobilesign.R.id.et_login_username, com.wk.mobilesign.R.id.et_login_password}) {
            android.widget.EditText field = login.findViewById(id);
            field.requestFocus();
            shadowOf(login).setCurrentFocus(field);
            field.setText(id == com.wk.mobilesign.R.id.et_login_username ? phone : "pass-" + phone);
        }
        click(login, com.wk.mobilesign.R.id.tv_login_login);
        MainActivity main = next(MainActivity.class);
        click(main, com.wk.mobilesign.R.id.ll_main_3);
        Start.until(() -> main.findViewById(com.wk.mobilesign.R.id.ll_mine_identity) != null);
        return main;
    }

    /** Mine → identity: not yet verified, the choice of person or company, then its identity screen. */
    private static void choose(MainActivity main, int card) throws Exception {
        click(main, com.wk.mobilesign.R.id.ll_mine_identity);
        Activity choose = next(RegisterSuccess3Activity.class);
        click(choose, card);
        click(choose, com.wk.mobilesign.R.id.tv_register_success3_identify);
    }

    /** A face before the camera: a dark oval on grey, moved by k. */
    private static Bitmap face(int k) {
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(200, 200, 200));
        Paint p = new Paint();
        p.setColor(Color.rgb(60, 40, 30));
        c.drawOval(200 + 40 * k, 100, 440 + 40 * k, 400, p);
        return b;
    }

    private static byte[] jpeg(Bitmap b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The card's lines in a QR code on a white card (the stand-in OCR service reads that). */
    private static Bitmap card(String name, String number) throws Exception {
        String lines = "姓名 " + name + "\n性别 男\n民族 汉\n出生 " + number.substring(6, 14) + "\n住址 北京市东城区一号\n公民身份号码 " + number;
        BitMatrix qr = new QRCodeWriter().encode(lines, BarcodeFormat.QR_CODE, 400, 400, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        Bitmap b = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++)
                if (qr.get(x, y))
                    b.setPixel(840 + x, 20 + y, Color.BLACK);
        return b;
    }

    /** The start screen takes the card's photo (cloud OCR) and shows what was read. */
    private static OCRMessageActivity readCard(String name, String number) throws Exception {
        TxSDKActivity tx = next(TxSDKActivity.class);
        standin.Camera.show(card(name, number));
        click(tx, R.id.BtIDCARD);
        result(tx, com.baidu.ocr.ui.camera.CameraActivity.class);
        OCRMessageActivity ocr = next(OCRMessageActivity.class);
        assertEquals(number, ((android.widget.TextView) ocr.findViewById(R.id.peoplecardnum)).getText().toString());
        return ocr;
    }

    /** The liveness check with this face before the front camera, to the summary screen. */
    private static AllMessageActivity live(Bitmap face) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        FaceLiveActivity live = next(FaceLiveActivity.class);
        SurfaceView preview = live.findViewById(R.id.sfv_preview);
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceCreated(preview.getHolder());
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 640; x++) {
                int c = face.getPixel(x, y);
                nv21[y * 640 + x] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
            }
        shadowOf((Camera) ReflectionHelpers.getField(live, "mCamera")).invokePreviewCallback(nv21);
        return next(AllMessageActivity.class);
    }

    /** The result screen's answer, after the server's. */
    private static void exit(HTSdkEndActivity end) throws Exception {
        Start.until(() -> end.findViewById(R.id.exitapp).getVisibility() == View.VISIBLE);
        click(end, R.id.exitapp);
    }

    private static JSONObject user(String phone) {
        return Backend.table("users").stream().filter(u -> phone.equals(u.getString("phoneNumber"))).findFirst().get();
    }

    private static boolean certOf(String phone) {
        String id = user(phone).getString("id");
        return Backend.table("certs").stream().anyMatch(c -> id.equals(c.getString("userId")));
    }

    /** Job 1: card read, number checked, liveness, passed; the app updates the user, enrols a certificate and binds it. */
    @Test
    public void job1_person() throws Exception {
        String phone = "13900001001", name = "王一", number = "110101199003070011";
        Bitmap face = face(0);
        Identity.person(name, number, jpeg(face));
        MainActivity main = mine(phone);
        choose(main, com.wk.mobilesign.R.id.ll_register_success3_per);
        click(readCard(name, number), R.id.next_message);
        click(live(face), R.id.renzhengbtn);
        exit(next(HTSdkEndActivity.class));
        next(NewCertActivity.class);
        started(MainActivity.class);
        assertEquals("1", user(phone).getString("userIdentity"));
        assertEquals(number, user(phone).getString("idCard"));
        assertTrue(certOf(phone));
    }

    /** Job 7: the application's start readies the speech and face SDK: the liveness check's face tracker can be made. */
    @Test
    public void job7_sdkInit() {
        org.junit.Assert.assertNotNull(com.iflytek.cloud.FaceDetector.createDetector(RuntimeEnvironment.getApplication(), null));
    }

    private static JSONObject post(String path, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        return com.alibaba.fastjson.JSON.parseObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }
}
