package com.wk.mobilesign;

import static com.wk.mobilesign.AccountJobsTest.next;
import static com.wk.mobilesign.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.wk.mobilesign.activity.Login.LoginActivity;
import com.wk.mobilesign.activity.MainActivity;
import com.wk.mobilesign.activity.Mine.ModifyPwdActivity;
import com.wk.mobilesign.activity.Mine.SafetyActivity;
import com.wk.mobilesign.activity.News.ShareActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import cn.jpush.android.api.JPushInterface;
import stubs.server.Backend;

/** The main screens (issue 9), logged in as a user does, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenJobsTest {
    private static String base;

    @BeforeClass
    public static void servers() throws Exception {
        base = "http://127.0.0.1:" + Start.servers() + "/yizhengqian/interface/";
    }

    @AfterClass
    public static void stop() {
        stubs.server.Main.stop();
    }

    /** A user of this phone (bound to WeChat when wxid is given) logged in through the login screen. */
    private static MainActivity loggedIn(String phone, String wxid) throws Exception {
        post("v1/codes", "phoneNumber", phone);
        post("v2/user/regOrBind", "phoneNumber", phone, "verifyCode", Backend.code(phone), "userPwd", "pass-" + phone, "wxid", wxid);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_login_username, phone);
        type(login, R.id.et_login_password, "pass-" + phone);
        login.findViewById(R.id.tv_login_login).performClick();
        return (MainActivity) next(login, MainActivity.class);
    }

    /** New blank document from "+": made in the user's folder, put on the file list and opened (signing asks for the real-name check first); the push alias is the user. */
    @Test
    public void newBlankDocument() throws Exception {
        String phone = "13900000901";
        MainActivity main = loggedIn(phone, "");
        assertEquals(SPUtils.getString("userId", ""), JPushInterface.alias);
        main.findViewById(R.id.iv_main_add).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.ll_item_main_add_new_file).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_item_file_rename_name)).setText("合同");
        dialog.findViewById(R.id.ll_item_file_rename_confirm).performClick();
        File pdf = new File(Environment.getExternalStorageDirectory(), "yizhengqian/" + phone + "/合同.pdf");
        Start.until(() -> "请先进行实名认证".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pdf.length() > 0);
        assertEquals(pdf.getPath(), JSON.parseArray(SPUtils.getString("fileJsonArray" + SPUtils.getString("userId", ""), ""))
                .getJSONObject(0).getString("filePath"));
        ListView files = main.findViewById(R.id.lv_file);
        assertEquals(1, files.getAdapter().getCount());
        Start.show(main);
    }

    /** Messages: the log of what the user did, from the news tab. */
    @Test
    public void messages() throws Exception {
        MainActivity main = loggedIn("13900000902", "");
        post("v1/addLog", "passCode", SPUtils.getString("passCode", ""), "type", "接收文件", "descript", "报告.pdf",
                "typeflag", "1", "certflag", "", "signflag", "");
        main.findViewById(R.id.ll_main_2).performClick();
        Start.until(() -> {
            ListView logs = main.findViewById(R.id.lv_news_main);
            return logs != null && logs.getAdapter() != null && logs.getAdapter().getCount() == 1;
        });
        Start.show(main);
    }

    /** Mine: password changed, WeChat unbound, logged out (alias cleared) to the login screen. */
    @Test
    public void mine() throws Exception {
        String phone = "13900000903";
        MainActivity main = loggedIn(phone, "wx_903");
        main.findViewById(R.id.ll_main_3).performClick();
        Start.until(() -> main.findViewById(R.id.ll_mine_safety) != null);
        Start.show(main);
        main.findViewById(R.id.ll_mine_safety).performClick();
        SafetyActivity safety = (SafetyActivity) next(main, SafetyActivity.class);

        safety.findViewById(R.id.tv_safety_modify_pwd).performClick();
        Activity modify = next(safety, ModifyPwdActivity.class);
        type(modify, R.id.et_modify_pwd_old, "pass-" + phone);
        type(modify, R.id.et_modify_pwd_new, "new-903");
        type(modify, R.id.et_modify_pwd_confirm, "new-903");
        modify.findViewById(R.id.tv_modify_password_confirm).performClick();
        Start.until(() -> login(phone, "new-903") == 0);

        safety.findViewById(R.id.tv_safety_unbind_wx).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_item_unbind_wx_confirm).performClick();
        Start.until(() -> SPUtils.getString("wxid", "x").isEmpty());
        assertEquals(-404, post("v2/wx/login", "code", "903", "deviceCode", "", "aid", "mobilesign").getIntValue("status"));

        main.findViewById(R.id.tv_mine_logout).performClick();
        next(main, LoginActivity.class);
        assertEquals("", JPushInterface.alias);
    }

    /** A PDF shared from another app: logged as received, put on the file list, the main screen opens it. */
    @Test
    public void receiveSharedPdf() throws Exception {
        loggedIn("13900000904", "");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA, android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.READ_CONTACTS);
        File pdf = new File(Environment.getExternalStorageDirectory(), "Download/报告.pdf");
        pdf.getParentFile().mkdirs();
        java.nio.file.Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes("UTF-8"));
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf));
        Activity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        Intent main = AccountJobsTest.started(share, MainActivity.class);
        assertEquals(pdf.getPath(), main.getStringExtra("srcFilePath"));
        assertEquals(pdf.getPath(), JSON.parseArray(SPUtils.getString("fileJsonArray" + SPUtils.getString("userId", ""), ""))
                .getJSONObject(0).getString("filePath"));
        JSONObject logs = post("v1/getLogList", "passCode", SPUtils.getString("passCode", ""), "qryType", "1", "pageNum", "0", "pageSize", "10");
        assertEquals("报告.pdf", logs.getJSONObject("data").getJSONArray("logs").getJSONObject(0).getString("descript"));
    }

    private static int login(String phone, String pwd) {
        try {
            return post("v1/login", "pnoraccount", phone, "userPwd", pwd).getIntValue("status");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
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
        return JSON.parseObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }
}
