/*
 * Drives the app's account screens under Robolectric against local HTTP services that
 * Start.servers() opens on a port. These screens are the launcher start, registration by phone and
 * by mail, password login with auto login, and WeChat login. Each test builds an activity, fills
 * its fields through type, clicks, and then waits for the next activity through started or next.
 * started drains the shadow's queue of started intents. Some steps call the backend directly with
 * post to set up accounts or to confirm that a registration can log in.
 */
package com.wk.mobilesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.wk.mobilesign.activity.Login.LoginActivity;
import com.wk.mobilesign.activity.Login.Register3Activity;
import com.wk.mobilesign.activity.Login.RegisterCompanylActivity;
import com.wk.mobilesign.activity.Login.RegisterPersonalActivity;
import com.wk.mobilesign.activity.Login.RegisterSuccess3Activity;
import com.wk.mobilesign.activity.Login.RegisterSuccessActivity;
import com.wk.mobilesign.activity.MainActivity;
import com.wk.mobilesign.activity.SplashActivity;
import com.wk.mobilesign.application.MyApplication;
import com.wk.mobilesign.utils.SPUtils;
import com.wk.mobilesign.wxapi.WXEntryActivity;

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

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import stubs.server.Backend;

/** The start and the accounts: from the launcher, as a user goes, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {
    /**
     * Interface root URL for the local server, filled once by servers() before any test runs.
     */
    private static String base;

    @BeforeClass
    public static void servers() throws Exception {
        // The port comes from Start.servers(), so the URL is only known at run time.
        base = "http://127.0.0.1:" + Start.servers() + "/yizhengqian/interface/";
    }

    @AfterClass
    public static void stop() {
        stubs.server.Main.stop();
    }

    private static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent is checked to target SplashActivity, then passed in so the activity
        // starts as it would from the home screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    /** The activity of this class the app starts next (the started ones are the application's, in order). */
    static Intent started(Activity activity, Class<?> expected) throws Exception {
        // One-element array, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        List<String> passed = new ArrayList<>();
        try {
            Start.until(() -> {
                // Intents are taken until a match is found, so any intents after the match stay
                // queued for later calls.
                for (Intent i; found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                    if (i.getComponent() != null && expected.getName().equals(i.getComponent().getClassName())) {
                        found[0] = i;
                    } else {
                        // Non-matching intents are recorded; an intent with no component is
                        // recorded as "null".
                        passed.add(String.valueOf(i.getComponent()));
                    }
                }
                return found[0] != null;
            });
        } catch (AssertionError e) {
            // The timeout is reported with the skipped activities and the latest toast text, so a
            // failure shows where the app went instead.
            throw new AssertionError("no " + expected.getSimpleName() + "; started " + passed + ", told " + ShadowToast.getTextOfLatestToast());
        }
        return found[0];
    }

    static Activity next(Activity activity, Class<?> expected) throws Exception {
        // asSubclass throws ClassCastException if the expected class is not an Activity.
        return Robolectric.buildActivity(expected.asSubclass(Activity.class), started(activity, expected)).setup().get();
    }

    /** Typed as a user does: the field has the focus. */
    static void type(Activity a, int id, String text) {
        EditText field = a.findViewById(id);
        // Focus is set on both the view and the shadow, so code that reads the current focus sees
        // this field.
        field.requestFocus();
        shadowOf(a).setCurrentFocus(field);
        field.setText(text);
    }

    /** The start asks for the permissions, finds no update, takes the server's settings and shows the login. */
    @Test
    public void startToLogin() throws Exception {
        // The server setting is overridden only for this test and removed at the end, so other
        // tests see the default.
        Backend.settings().put("showWX", "0");
        Activity login = Start.follow(launch());
        assertEquals(LoginActivity.class, login.getClass());
        // The value the server sent must be saved in SPUtils under the same key.
        assertEquals("0", SPUtils.getString("showWX", ""));
        Backend.settings().remove("showWX");
    }

    /** Registered by the phone's code, then logged in with the sample document; the legacy person and company forms. */
    @Test
    public void register() throws Exception {
        String phone = "13900000702";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_login_register).performClick();
        Activity reg = next(login, Register3Activity.class);
        type(reg, R.id.et_register3_phone, phone);
        reg.findViewById(R.id.tv_register3_get_code).performClick();
        // The code is typed only after the success toast appears, since Backend.code(phone) is
        // read right after.
        Start.until(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        type(reg, R.id.et_register3_code, Backend.code(phone));
        type(reg, R.id.et_register3_password, "pass-702");
        type(reg, R.id.et_register3_password_confirm, "pass-702");
        // The select image must be clicked before next.
        reg.findViewById(R.id.iv_register3_select).performClick();
        reg.findViewById(R.id.tv_register3_next).performClick();
        Activity done = next(reg, RegisterSuccess3Activity.class);
        // The saved file list is keyed by the stored userId, so this waits until the sample
        // document is listed for the new user.
        Start.until(() -> SPUtils.getString("fileJsonArray" + SPUtils.getString("userId", ""), "").contains("示例文档.pdf"));
        // A status of 0 from a direct login shows the account really exists on the server.
        assertEquals(0, post("v1/login", "pnoraccount", phone, "userPwd", "pass-702").getIntValue("status"));
        Start.show(done);

        RegisterPersonalActivity person = Robolectric.buildActivity(RegisterPersonalActivity.class).setup().get();
        String phone2 = "13900000703";
        type(person, R.id.et_register_personal_phone, phone2);
        person.findViewById(R.id.tv_register_personal_get_code).performClick();
        // This form is awaited by the server having a code for the number rather than by a toast.
        Start.until(() -> Backend.code(phone2) != null);
        type(person, R.id.et_register_personal_code, Backend.code(phone2));
        type(person, R.id.et_register_personal_password, "pass-703");
        type(person, R.id.et_register_personal_password_confirm, "pass-703");
        person.findViewById(R.id.iv_register_personal_select).performClick();
        person.findViewById(R.id.tv_register_personal_next).performClick();
        next(person, RegisterSuccessActivity.class);
        assertEquals(0, post("v1/login", "pnoraccount", phone2, "userPwd", "pass-703").getIntValue("status"));

        RegisterCompanylActivity company = Robolectric.buildActivity(RegisterCompanylActivity.class).setup().get();
        String mail = "office@unit.example";
        type(company, R.id.et_register_company_name, "某某单位");
        type(company, R.id.et_register_company_mail, mail);
        company.findViewById(R.id.tv_register_company_get_code).performClick();
        // The company form sends its code to the mail address, so the code is looked up by that
        // address.
        Start.until(() -> Backend.code(mail) != null);
        type(company, R.id.et_register_company_code, Backend.code(mail));
        type(company, R.id.et_register_company_password, "pass-704");
        type(company, R.id.et_register_company_password_confirm, "pass-704");
        company.findViewById(R.id.iv_register_company_select).performClick();
        company.findViewById(R.id.tv_register_company_next).performClick();
        next(company, RegisterSuccessActivity.class);
        assertEquals(0, post("v1/login", "pnoraccount", mail, "userPwd", "pass-704").getIntValue("status"));
    }

    /** A wrong password is told; the right one (auto login, as it starts) opens the main screen, and the next start logs in by itself. */
    @Test
    public void loginAndAutoLogin() throws Exception {
        String phone = "13900000705";
        // The account is made through the API, so this test does not depend on the registration
        // screens.
        post("v1/codes", "phoneNumber", phone);
        post("v1/regUser", "phoneNumber", phone, "verifyCode", Backend.code(phone), "userPwd", "pass-705");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_login_username, phone);
        type(login, R.id.et_login_password, "wrong-705");
        // Clearing the toasts makes the wait below see only the answer to this login.
        ShadowToast.reset();
        login.findViewById(R.id.tv_login_login).performClick();
        Start.until(() -> ShadowToast.getTextOfLatestToast() != null);
        String told = ShadowToast.getTextOfLatestToast();
        // The message for a wrong password is expected to contain the word for password.
        assertTrue(told, told.contains("密码"));

        type(login, R.id.et_login_password, "pass-705");
        login.findViewById(R.id.tv_login_login).performClick();
        Start.show(next(login, MainActivity.class));
        // A successful login must store isAutoLogin as 1, which the next launch relies on.
        assertEquals(1, SPUtils.getInt("isAutoLogin", 0));

        Application app = RuntimeEnvironment.getApplication();
        // These permissions are granted before the second launch, which is then expected to reach
        // MainActivity with no login.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA, android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_CONTACTS);
        started(launch(), MainActivity.class);
    }

    /** WeChat's answer logs a bound account in; an unbound one goes to binding a phone. */
    @Test
    public void weChatLogin() throws Exception {
        String phone = "13900000706";
        post("v1/codes", "phoneNumber", phone);
        // The account is bound to wxid "wx_bound706"; the WeChat answer below carries the code
        // "bound706".
        post("v2/user/regOrBind", "phoneNumber", phone, "verifyCode", Backend.code(phone), "userPwd", "pass-706", "wxid", "wx_bound706");

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // The response code "bound706" is expected to map to wxid "wx_bound706", which matches the
        // bound account, so the main screen opens.
        entry.onResp(resp("bound706"));
        next(entry, MainActivity.class);
        assertEquals("wx_bound706", SPUtils.getString("wxid", ""));

        WXEntryActivity entry2 = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        entry2.onResp(resp("new706"));
        Intent bind = started(entry2, Register3Activity.class);
        // The unknown code "new706" leads to binding with fromType 1 and wxid "wx_new706".
        assertEquals(1, bind.getIntExtra("fromType", 0));
        assertEquals("wx_new706", bind.getStringExtra("wxid"));
    }

    private static SendAuth.Resp resp(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        // errCode 0 marks the response as a success.
        resp.errCode = 0;
        resp.code = code;
        return resp;
    }

    /**
     * form holds name and value pairs in turn; an odd count throws ArrayIndexOutOfBoundsException
     * at form[i + 1].
     */
    private static JSONObject post(String path, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            // Only the values are URL-encoded in UTF-8; the names are sent as given.
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        // Writing a request body makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // An HTTP error status makes getInputStream throw rather than return a body; otherwise the
        // whole reply is parsed as one JSON object.
        return JSON.parseObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }
}
