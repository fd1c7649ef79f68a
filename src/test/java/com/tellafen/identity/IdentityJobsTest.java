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

/** The identity checks, from the screens the app's registration and mine pages open, against the stand-in servers. */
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
        Intent i = started(expected.getSimpleName(), s -> {
            ResolveInfo r = s.getComponent() == null ? app.getPackageManager().resolveActivity(s, 0) : null;
            return expected.getName().equals(s.getComponent() != null ? s.getComponent().getClassName() : r == null ? null : r.activityInfo.name);
        });
        return i.getComponent() == null ? new Intent(i).setClassName(app, expected.getName()) : i;
    }

    /** The next intent the app starts an activity with that is the one wanted. */
    static Intent started(String what, java.util.function.Predicate<Intent> wanted) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] found = new Intent[1];
        try {
            Start.until(() -> {
                for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                    if (wanted.test(i)) {
                        found[0] = i;
                    }
                }
                return found[0] != null;
            });
        } catch (AssertionError e) {
            throw new AssertionError("no " + what + "; told " + ShadowToast.getTextOfLatestToast());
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

    /** A tap on the company screens, which ignore a second tap within 800 ms: a user's pace. */
    private static void tap(Activity a, int id) throws InterruptedException {
        Thread.sleep(900);
        click(a, id);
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
        return mineTab(next(MainActivity.class));
    }

    private static MainActivity mineTab(MainActivity main) throws Exception {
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
        look(next(FaceLiveActivity.class), face);
        return next(AllMessageActivity.class);
    }

    /** The camera opens with its preview, and shows this face. */
    private static void look(FaceLiveActivity live, Bitmap face) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0)); // its voice prompts play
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

    /**
     * Card read, number checked, liveness, passed; the app takes the user as verified. Its certificate's
     * enrolment then stops at the crypto library's licence (the app ships a placeholder, which the library refuses).
     */
    @Test
    public void person() throws Exception {
        String phone = "13900001001", name = "王一", number = "110101199003070011";
        Bitmap face = face(0);
        Identity.person(name, number, jpeg(face));
        MainActivity main = mine(phone);
        choose(main, com.wk.mobilesign.R.id.ll_register_success3_per);
        click(readCard(name, number), R.id.next_message);
        click(live(face), R.id.renzhengbtn);
        exit(next(HTSdkEndActivity.class));
        Start.show(next(NewCertActivity.class));
        started(MainActivity.class);
        assertEquals("1", user(phone).getString("userIdentity"));
        assertEquals(number, user(phone).getString("idCard"));
        org.junit.Assert.assertFalse(certOf(phone));
    }

    /** A case left for manual review (the live face is not the registry's), then mine asks its status; passed, the user is verified. */
    @Test
    public void manualReview_statusFromMine() throws Exception {
        String phone = "13900001004", name = "李四", number = "110101198008080046";
        Identity.person(name, number, jpeg(face(-3)));
        MainActivity main = mine(phone);
        choose(main, com.wk.mobilesign.R.id.ll_register_success3_per);
        click(readCard(name, number), R.id.next_message);
        click(live(face(3)), R.id.renzhengbtn);
        exit(next(HTSdkEndActivity.class));
        next(NewCertActivity.class);
        started(MainActivity.class);
        String code = user(phone).getString("realAuthId");
        assertEquals("0", user(phone).getString("userIdentity"));
        Identity.review(code, true);
        click(main, com.wk.mobilesign.R.id.ll_mine_identity);
        assertEquals(number, next(NewCertActivity.class).getIntent().getStringExtra("cardNumber"));
        Start.until(() -> "1".equals(user(phone).getString("userIdentity")));
    }

    /** The server out of reach at the check, twice: each time the wait ends and the error shows. */
    @Test
    public void serverDownTwice() throws Exception {
        String phone = "13900001005", name = "王一", number = "110101199003070011";
        Bitmap face = face(0);
        Identity.person(name, number, jpeg(face));
        choose(mine(phone), com.wk.mobilesign.R.id.ll_register_success3_per);
        click(readCard(name, number), R.id.next_message);
        AllMessageActivity all = live(face);
        stubs.server.Main.stop();
        try {
            for (int i = 0; i < 2; i++) {
                click(all, R.id.renzhengbtn);
                Start.until(() -> { // the error's dialog
                    android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                    return d != null && d.isShowing() && d != ReflectionHelpers.getField(all, "dialog");
                });
                org.junit.Assert.assertFalse(((android.app.Dialog) ReflectionHelpers.getField(all, "dialog")).isShowing());
                org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
            }
        } finally {
            servers();
        }
    }

    /** The company's form with its licence photo from the gallery, the legal person's check, to the payment check. */
    private static MoneyAuthActivityHolder corpToPayment(String phone, String name, String number, String account) throws Exception {
        Bitmap face = face(1);
        Identity.person(name, number, jpeg(face));
        MainActivity main = mine(phone);
        choose(main, com.wk.mobilesign.R.id.ll_register_success3_com);
        org.robolectric.android.controller.ActivityController<com.tellafen.identity.corp.context.CorpAuthActivity> corp =
                Robolectric.buildActivity(com.tellafen.identity.corp.context.CorpAuthActivity.class,
                        started(com.tellafen.identity.corp.context.CorpAuthActivity.class)).setup();
        Activity form = corp.get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        String[][] fields = {{"corp_corpname_et", "北京一号科技有限公司"}, {"corp_uscc_et", "91110101MA01ABCD2X"}, {"corp_occ_et", "MA01ABCD2"},
                {"corp_bankaccount_et", account}, {"corp_accountname_et", "北京一号科技有限公司"}, {"corp_bankname_et", "中国工商银行"},
                {"corp_bankbranch_et", "东城支行"}, {"corp_bankcode_et", "102100000001"}, {"corp_banktype_et", "ICBC"}};
        for (String[] f : fields)
            ((android.widget.EditText) form.findViewById(form.getResources().getIdentifier(f[0], "id", form.getPackageName()))).setText(f[1]);
        tap(form, R.id.corp_license_im);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_corp_pic_ll).performClick();
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        java.io.File licence = new java.io.File(form.getCacheDir(), "licence.jpg");
        java.nio.file.Files.write(licence.toPath(), jpeg(card("北京一号科技有限公司", "911101010000000000")));
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(licence)));
        tap(form, R.id.corp_auth_tv);
        click(readCard(name, number), R.id.next_message);
        click(live(face), R.id.renzhengbtn);
        exit(next(HTSdkEndActivity.class));
        Intent passed = started(com.tellafen.identity.corp.context.CorpAuthActivity.class);
        assertEquals(2, passed.getIntExtra("ITT_TYPE", 0));  // the legal person passed (1001)
        corp.newIntent(passed);
        MoneyAuthActivityHolder h = new MoneyAuthActivityHolder();
        h.main = main;
        h.money = next(com.tellafen.identity.corp.context.MoneyAuthActivity.class);
        return h;
    }

    private static class MoneyAuthActivityHolder {
        MainActivity main;
        Activity money;
    }

    /** Company verification: licence and bank details, the legal person's check, the sum paid in; the app takes the company as verified. */
    @Test
    public void company() throws Exception {
        String phone = "13900001002", account = "6222020000000001002";
        Activity money = corpToPayment(phone, "张二", "110101198505120029", account).money;
        ((android.widget.EditText) money.findViewById(R.id.money_money_et)).setText(Identity.paid(account));
        tap(money, R.id.money_next_tv);
        Start.show(next(com.wk.mobilesign.activity.IDReceive.IdentityReceiveActivity.class));
        Start.until(() -> "1".equals(user(phone).getString("userIdentity")));
        assertEquals("北京一号科技有限公司", user(phone).getString("companyName"));
    }

    /** The payment check left for later (back), resumed from mine: the company's status sends it to the payment screen. */
    @Test
    public void resumePayment() throws Exception {
        String phone = "13900001003", account = "6222020000000001003";
        MoneyAuthActivityHolder h = corpToPayment(phone, "赵三", "110101199201010036", account);
        h.money.onBackPressed();
        next(com.wk.mobilesign.activity.IDReceive.IdentityReceiveActivity.class);
        MainActivity main = mineTab(next(MainActivity.class));
        assertEquals("0", user(phone).getString("userIdentity"));
        click(main, com.wk.mobilesign.R.id.ll_mine_identity);
        Activity money = next(com.tellafen.identity.corp.context.MoneyActivity.class);
        ((android.widget.EditText) money.findViewById(R.id.money_money_et)).setText(Identity.paid(account));
        tap(money, R.id.money_next_tv);
        next(com.wk.mobilesign.activity.IDReceive.IdentityReceiveActivity.class);
        Start.until(() -> "1".equals(user(phone).getString("userIdentity")));
    }

    /** The wallet path: the number checked, the wallet app opened on the server's certification page, its answer back by the app's link. */
    @Test
    public void wallet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String name = "钱五", number = "11010119750303005X";
        Identity.person(name, number, null);
        android.content.ComponentName wallet = new android.content.ComponentName("com.wallet", "com.wallet.Certify");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(wallet);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("alipays");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(wallet, filter);
        // the identity start screen as IdentityUtils opens it, in the wallet mode (type not "1"; nothing in the app asks for it)
        app.startActivity(new Intent(app, TxSDKActivity.class).putExtra("type", "0").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        click(readCard(name, number), R.id.next_message);
        Intent certify = started("wallet", i -> i.getData() != null && "alipays".equals(i.getData().getScheme()));
        String bizNo = android.net.Uri.parse(certify.getData().getQueryParameter("url")).getQueryParameter("bizNo");
        Intent back = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("mobilesign://identity/zmsdkend?bizNo=" + bizNo
                + "&certName=" + URLEncoder.encode(name, "UTF-8") + "&certNo=" + number));
        assertEquals(ZMSdkEndActivity.class.getName(), app.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        ZMSdkEndActivity end = Robolectric.buildActivity(ZMSdkEndActivity.class, back).setup().get();
        Start.until(() -> "认证成功".equals(((android.widget.TextView) end.findViewById(R.id.jbresult)).getText().toString()));
        // the second check's answer shown, then 完成 hands on the first result, with its case's code
        click(end, R.id.secondBtn);
        Start.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(number));
        click(end, R.id.exitapp);
        org.junit.Assert.assertNotNull(JSONObject.parseObject(started(NewCertActivity.class).getStringExtra("jbResult")).getString("secondVerifyCode"));
    }

    /** A host that asks for the capture to start by itself (hideConfirm "1") while the on-device card engine cannot start: the wait ends and the user goes on by hand. */
    @Test
    public void autoStartWithoutEngine() {
        Application app = RuntimeEnvironment.getApplication();
        TxSDKActivity tx = Robolectric.buildActivity(TxSDKActivity.class, new Intent(app, TxSDKActivity.class)
                .putExtra("type", "1").putExtra("hideConfirm", "1")).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertTrue(tx.findViewById(R.id.BtIDCARD).isEnabled());
        org.junit.Assert.assertFalse(((android.app.ProgressDialog) ReflectionHelpers.getField(tx, "mProgressDialog")).isShowing());
    }

    /** The host entry IdentityActivity returns the library's result; the editable test screen checks the number typed; the liveness-only mode hands the live photo on. */
    @Test
    public void hostEntry_livenessOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent host = new Intent(app, IdentityActivity.class).putExtra("ITT_VERIFY_TYPE", app.getString(R.string.identity_person_verify_brc))
                .putExtra("interface_appID", "mobilesign").putExtra("interface_appMacKey", "mobilesign-mac-key");
        IdentityActivity entry = Robolectric.buildActivity(IdentityActivity.class, host).setup().get();
        started(TxSDKActivity.class);
        com.tellafen.identity.model.CorpInfoModel model = new com.tellafen.identity.model.CorpInfoModel();
        model.setFullName("孙六");
        model.setCardNumber("110101198809090068");
        // the result as the library broadcasts it (identity_result_type other than "0")
        com.tellafen.identity.corp.common.PalUtils.sendBrc(app, model, app.getString(R.string.identity_person_verify_brc));
        Start.until(() -> shadowOf(entry).getResultCode() == Activity.RESULT_OK);
        assertEquals("孙六", shadowOf(entry).getResultIntent().getStringExtra("fullName"));

        Robolectric.buildActivity(TxSDKActivity.class, new Intent(app, TxSDKActivity.class).putExtra("type", "1")).setup();
        OCRMessageTestActivity test = Robolectric.buildActivity(OCRMessageTestActivity.class, new Intent(app, OCRMessageTestActivity.class)
                .putExtra("name", "孙六").putExtra("num", "110101198809090068").putExtra("cardhead", "")).setup().get();
        ((android.widget.EditText) test.findViewById(R.id.peoplecardnum)).setText("110101198809090069");
        click(test, R.id.next_message);
        assertEquals("身份证号码无效", next(VerifyStateActivity.class).getIntent().getStringExtra("message"));

        FaceLiveActivity live = Robolectric.buildActivity(FaceLiveActivity.class, new Intent(app, FaceLiveActivity.class)
                .putExtra("interface_appID", "mobilesign").putExtra("interface_appMacKey", "mobilesign-mac-key")).setup().get();
        look(live, face(0));
        Intent out = started("live photo", i -> "com.quasadex.identity.activityFace.out".equals(i.getAction()));
        assertTrue(out.getStringExtra("livehead").length() > 100);
        assertEquals(app.getPackageName(), out.getPackage());
    }

    /** The application's start readies the speech and face SDK: the liveness check's face tracker can be made. */
    @Test
    public void sdkInit() {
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
