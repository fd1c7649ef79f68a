/*
 * Drives two start-up jobs against the local stub servers. The update test runs the check twice,
 * before and after a release is published, and watches the broadcasts and the offer dialog that
 * each run produces. The password test registers a user over HTTP and walks the find-password
 * screens in order (phone and code, new password, success). It then proves through the login
 * endpoint that the new password works and the old one no longer does. Both tests share the base
 * URL set once in servers() and the form helper post(), which reaches the same backend the screens
 * call.
 */
package com.wk.mobilesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.wk.checkupdatelibrary.checkupdate.CheckUpdate;
import com.wk.mobilesign.application.MyApplication;
import com.wk.mobilesign.activity.Login.ConfirmPasswordActivity;
import com.wk.mobilesign.activity.Login.FindPasswordActivity;
import com.wk.mobilesign.activity.Login.FindPasswordSuccessActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Backend;
import stubs.server.Update;

/** The start's jobs, as far as their screens are in the build (README "Start"). */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobsTest {
    /**
     * Root of the backend's v1 interface on the port that Start.servers() bound; it is set before
     * any test runs and is read only by post().
     */
    private static String base;

    @BeforeClass
    public static void servers() throws Exception {
        // Start.servers() waits for the shared port and points the app's URL properties at it, so
        // the screens and post() talk to one backend.
        base = "http://127.0.0.1:" + Start.servers() + "/yizhengqian/interface/v1/";
    }

    @AfterClass
    public static void stop() {
        // Frees the port after the class so that the next test class, which waits on the same
        // port, can bind it.
        stubs.server.Main.stop();
    }

    /** The update check of the start: no release, no update; a newer release is offered, "later" goes on. */
    @Test
    public void updateCheck() throws Exception {
        // A bare Activity is enough context for CheckUpdate, so no app screen is involved.
        Activity splash = Robolectric.buildActivity(Activity.class).setup().get();
        // Collects the action of each broadcast caught by the receiver below; the test counts
        // entries rather than reading them.
        List<String> told = new ArrayList<>();
        // The receiver sits on the application context, and its filter lets only the update.no.do
        // action through.
        splash.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent.getAction());
            }
        }, new IntentFilter("update.no.do"));
        // With nothing published, this first check must end in exactly one broadcast; until()
        // pumps the main looper, where the answer is delivered.
        CheckUpdate.getInstance(splash).getCheckData(0, "android", "YOUR_APP_ID", "1.0");
        Start.until(() -> told.size() == 1);

        // Publishes release 1.2 against the app's 1.0, so the second check finds a newer version
        // and shows the offer dialog instead of broadcasting.
        Update.publish("android", "YOUR_APP_ID", "1.2", false, "修复若干问题", new byte[] {1});
        CheckUpdate.getInstance(splash).getCheckData(0, "android", "YOUR_APP_ID", "1.0");
        Start.until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's title line carries the published version number, as the assertion below
        // expects.
        TextView name = dialog.findViewById(R.id.tv_item_new_version_name);
        assertEquals("发现新版本V1.2，是否更新？", name.getText().toString());
        Start.save(dialog.getWindow().getDecorView(), "update-offered");
        // Cancelling the offer must produce the same broadcast again, so a count of two shows that
        // start-up goes on after "later".
        dialog.findViewById(R.id.tv_item_new_version_cancel).performClick();
        Start.until(() -> told.size() == 2);
        // Removes the published release so that later tests see none.
        Update.clear();
    }

    /** A password found back by the phone's code, set anew; the new one logs in, the old one no more. */
    @Test
    public void findPasswordBack() throws Exception {
        String phone = "13900000004";
        // Asking for codes makes the backend issue one, and Backend.code(phone) reads it back for
        // the registration below.
        post("codes", "phoneNumber", phone);
        post("regUser", "phoneNumber", phone, "verifyCode", Backend.code(phone), "userPwd", "old-pass");

        FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
        ((EditText) find.findViewById(R.id.et_find_password_phone)).setText(phone);
        // Requesting a code calls the backend; the wait ends on the toast the screen shows once
        // sending succeeds.
        find.findViewById(R.id.tv_find_password_get_code).performClick();
        Start.until(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) find.findViewById(R.id.et_find_password_code)).setText(Backend.code(phone));
        // Saves a screenshot of the filled-in form before it is submitted.
        Start.show(find);
        // Next checks the code with the server and only then starts the confirm screen; peek
        // leaves the intent in place for getNextStartedActivity to take.
        find.findViewById(R.id.tv_find_password_next).performClick();
        Start.until(() -> shadowOf(find).peekNextStartedActivity() != null);

        // The confirm screen is built from the intent that find started, so whatever extras find
        // put in it reach this screen.
        ConfirmPasswordActivity confirm = Robolectric.buildActivity(ConfirmPasswordActivity.class, shadowOf(find).getNextStartedActivity()).setup().get();
        ((EditText) confirm.findViewById(R.id.et_confirm_password_1)).setText("new-pass");
        ((EditText) confirm.findViewById(R.id.et_confirm_password_2)).setText("new-pass");
        Start.show(confirm);
        // Submitting both new passwords calls the backend, and the wait ends when the confirm
        // screen starts its next activity.
        confirm.findViewById(R.id.tv_confirm_password_next).performClick();
        Start.until(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        Intent done = shadowOf(confirm).getNextStartedActivity();
        // Fails unless the screen started next is the success screen.
        assertEquals(FindPasswordSuccessActivity.class.getName(), done.getComponent().getClassName());
        Start.show(Robolectric.buildActivity(FindPasswordSuccessActivity.class, done).setup().get());

        // Status 0 is the backend's success code, so the new password must log in.
        assertEquals(0, post("login", "pnoraccount", phone, "userPwd", "new-pass", "deviceCode", "", "appid", "mobilesign").getIntValue("status"));
        // Any non-zero status counts as a refusal of the old password.
        assertTrue(post("login", "pnoraccount", phone, "userPwd", "old-pass", "deviceCode", "", "appid", "mobilesign").getIntValue("status") != 0);
    }

    /**
     * Posts a URL-encoded form to base + path and parses the JSON answer; unlike
     * SealModuleJobsTest.post it does not assert the status. The form must come as name/value
     * pairs, because an odd count makes form[i + 1] go out of bounds.
     */
    private static JSONObject post(String path, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            // Example: ("a", "1", "b", "x y") gives "a=1&b=x+y"; the separator is skipped only
            // before the first pair.
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        // No request method is set; calling setDoOutput(true) and then writing to the output
        // stream makes HttpURLConnection send a POST.
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // getInputStream throws an IOException for an HTTP error status, so a failing call ends
        // the test instead of returning a body.
        return JSON.parseObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }
}
