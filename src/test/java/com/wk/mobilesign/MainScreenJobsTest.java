/*
 * Drives the app's main screens end to end under Robolectric, logging a fresh user in through the
 * real login screen against local HTTP servers started once for the class. Tests set up and check
 * backend state directly: post form-encodes key/value pairs into a POST to base + path, and
 * Backend tables are read in place. They then compare that state with what the activities wrote to
 * shared preferences, external storage and the intents they started. Helpers chain UI steps in the
 * order the app needs: log in, open the "+" popup, fill the naming dialog, then read the viewer
 * intent. Each test uses a distinct phone number.
 */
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
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelverix.pdf.reader.ui.PDFViewActivity;
import com.wk.mobilesign.activity.File.FileManageActivity;
import com.wk.mobilesign.activity.Guide.PerSealGuideActivity;
import com.wk.mobilesign.activity.Login.LoginActivity;
import com.wk.mobilesign.activity.MainActivity;
import com.wk.mobilesign.activity.Mine.ModifyPwdActivity;
import com.wk.mobilesign.activity.Mine.SafetyActivity;
import com.wk.mobilesign.activity.News.ShareActivity;
import com.wk.mobilesign.activity.ThirdParty.FromThirdPartyActivity;
import com.wk.mobilesign.application.MyApplication;
import com.wk.mobilesign.bean.FileManageBean;
import com.wk.mobilesign.utils.SPUtils;
import com.wk.mobilesign.utils.WKUtils;
import com.wk.mobilesignaar.SealModuleJobsTest;
import com.wk.mobilesignaar.activity.ToScanActivity;
import com.wk.mobilesignaar.utils.check.SyncUtils;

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

/** The main screens, logged in as a user does, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenJobsTest {
    /**
     * URL prefix that post joins with each path; set only in servers, so a helper run before it
     * would build a URL starting with "null".
     */
    private static String base;
    /**
     * Port returned by Start.servers; sealGuide also hands it to SealModuleJobsTest.point.
     */
    private static int port;

    @BeforeClass
    public static void servers() throws Exception {
        port = Start.servers();
        // Fixed loopback host, so every post goes to the local servers; the trailing slash lets
        // paths such as "v1/login" be appended directly.
        base = "http://127.0.0.1:" + port + "/yizhengqian/interface/";
    }

    @AfterClass
    public static void stop() {
        // Runs once after all tests, pairing with servers above.
        stubs.server.Main.stop();
    }

    /** A user of this phone (bound to WeChat when wxid is given) logged in through the login screen. */
    private static MainActivity loggedIn(String phone, String wxid) throws Exception {
        // Delegates with verified false, so the user gets no name or ID number and signing is
        // refused (newBlankDocument waits for that toast).
        return loggedIn(phone, wxid, false);
    }

    /** As above; verified (real name checked) when asked, as signing needs. */
    private static MainActivity loggedIn(String phone, String wxid, boolean verified) throws Exception {
        // Requesting a code must come first: Backend.code(phone) on the next line reads the code
        // this request produced. The password is always "pass-" + phone, which the login screen
        // below and the mine test rely on.
        post("v1/codes", "phoneNumber", phone);
        post("v2/user/regOrBind", "phoneNumber", phone, "verifyCode", Backend.code(phone), "userPwd", "pass-" + phone, "wxid", wxid);
        if (verified) {
            // Verification happens over HTTP before the UI login: a direct login yields the
            // passCode that updateUser needs. The name is a prefix plus phone.substring(7), so
            // "13900000901" gives "0901", the last four digits.
            String passCode = post("v1/login", "pnoraccount", phone, "userPwd", "pass-" + phone).getJSONObject("data").getString("passCode");
            post("v1/updateUser", "passCode", passCode, "name", "用户" + phone.substring(7), "idCard", "110101199001011234", "userIdentity", "1", "iscompany", "0");
        }
        // setup() takes the activity through create, start and resume, so its views exist for
        // type() to fill.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_login_username, phone);
        type(login, R.id.et_login_password, "pass-" + phone);
        login.findViewById(R.id.tv_login_login).performClick();
        // Returns the main screen that the login click leads to, as next hands it back.
        return (MainActivity) next(login, MainActivity.class);
    }

    /** New blank document from "+": made in the user's folder, put on the file list and opened (signing asks for the real-name check first); the push alias is the user. */
    @Test
    public void newBlankDocument() throws Exception {
        String phone = "13900000901";
        MainActivity main = loggedIn(phone, "");
        // The push alias is set at login to the stored userId; mine checks that logout clears it.
        assertEquals(SPUtils.getString("userId", ""), JPushInterface.alias);
        addNew(main, "合同");
        // The new file goes under external storage in yizhengqian/<phone>/, named by the dialog
        // text plus ".pdf".
        File pdf = new File(Environment.getExternalStorageDirectory(), "yizhengqian/" + phone + "/合同.pdf");
        // The user is unverified, so opening the file ends in the real-name toast; the file must
        // already be written when it shows.
        Start.until(() -> "请先进行实名认证".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pdf.length() > 0);
        // The local file list is a JSON array kept in preferences under "fileJsonArray" + userId;
        // entry 0 holds the new file's path.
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
        // The log entry is added on the server with the session's passCode, so the news tab has
        // exactly one row to fetch.
        post("v1/addLog", "passCode", SPUtils.getString("passCode", ""), "type", "接收文件", "descript", "报告.pdf",
                "typeflag", "1", "certflag", "", "signflag", "");
        main.findViewById(R.id.ll_main_2).performClick();
        // The news list is created after the tab click, so the list and its adapter are
        // null-checked before the count.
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
        // The mine tab's views appear only after the click has been handled, so the test waits for
        // the safety row.
        Start.until(() -> main.findViewById(R.id.ll_mine_safety) != null);
        Start.show(main);
        main.findViewById(R.id.ll_mine_safety).performClick();
        SafetyActivity safety = (SafetyActivity) next(main, SafetyActivity.class);
        Start.show(safety);

        safety.findViewById(R.id.tv_safety_modify_pwd).performClick();
        Activity modify = next(safety, ModifyPwdActivity.class);
        Start.show(modify);
        type(modify, R.id.et_modify_pwd_old, "pass-" + phone);
        type(modify, R.id.et_modify_pwd_new, "new-903");
        type(modify, R.id.et_modify_pwd_confirm, "new-903");
        modify.findViewById(R.id.tv_modify_password_confirm).performClick();
        // Success is judged by the server: a direct login with the new password returns status 0.
        Start.until(() -> login(phone, "new-903") == 0);

        safety.findViewById(R.id.tv_safety_unbind_wx).performClick();
        // The unbind click shows a confirmation dialog; its confirm row is clicked inside that
        // dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_item_unbind_wx_confirm).performClick();
        // The default "x" keeps the wait going while the key is absent; it ends only once the
        // stored wxid is the empty string.
        Start.until(() -> SPUtils.getString("wxid", "x").isEmpty());
        // After unbinding, the server answers a login through the old binding with status -404.
        assertEquals(-404, post("v2/wx/login", "code", "903", "deviceCode", "", "aid", "mobilesign").getIntValue("status"));

        main.findViewById(R.id.tv_mine_logout).performClick();
        // Logout leaves the main screen for the login screen and clears the push alias.
        next(main, LoginActivity.class);
        assertEquals("", JPushInterface.alias);
    }

    /** A PDF shared from another app: logged as received, put on the file list, the main screen opens it. */
    @Test
    public void receiveSharedPdf() throws Exception {
        loggedIn("13900000904", "");
        // Permissions are granted before the share screen is built, so it runs with them already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA, android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.READ_CONTACTS);
        File pdf = new File(Environment.getExternalStorageDirectory(), "Download/报告.pdf");
        pdf.getParentFile().mkdirs();
        // A minimal PDF body: a header line and an end-of-file marker.
        java.nio.file.Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes("UTF-8"));
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf));
        Activity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        Start.show(share);
        Intent main = AccountJobsTest.started(share, MainActivity.class);
        // The main screen receives the original path in srcFilePath, and the same path is stored
        // as the first list entry.
        assertEquals(pdf.getPath(), main.getStringExtra("srcFilePath"));
        assertEquals(pdf.getPath(), JSON.parseArray(SPUtils.getString("fileJsonArray" + SPUtils.getString("userId", ""), ""))
                .getJSONObject(0).getString("filePath"));
        // Page 0 of up to 10 received-file logs (qryType "1"); the first log names the shared
        // file.
        JSONObject logs = post("v1/getLogList", "passCode", SPUtils.getString("passCode", ""), "qryType", "1", "pageNum", "0", "pageSize", "10");
        assertEquals("报告.pdf", logs.getJSONObject("data").getJSONArray("logs").getJSONObject(0).getString("descript"));
    }

    /** A new blank document of this name made from "+", as newBlankDocument does. */
    private static void addNew(MainActivity main, String name) throws Exception {
        Thread.sleep(850); // not taken for a double tap
        main.findViewById(R.id.iv_main_add).performClick();
        // The "+" click shows a popup; the new-file row is found in the latest popup window's
        // content view.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.ll_item_main_add_new_file).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_item_file_rename_name)).setText(name);
        dialog.findViewById(R.id.ll_item_file_rename_confirm).performClick();
    }

    /** A new blank document, listed and opened at once; its file. */
    private static File newFile(MainActivity main, String name) throws Exception {
        addNew(main, name);
        // The folder comes from the stored phoneNumber, so this helper works only after a login
        // has stored it.
        File pdf = new File(Environment.getExternalStorageDirectory(), "yizhengqian/" + SPUtils.getString("phoneNumber", "") + "/" + name + ".pdf");
        // Creating the file also opens it in the viewer; the started intent must name the same
        // path.
        assertEquals(pdf.getPath(), viewed(main));
        return pdf;
    }

    /** The file the app opens next in the PDF viewer. */
    private static String viewed(Activity from) throws Exception {
        // The viewer takes its parameters as one JSON string in the "json" extra; mFilePath is the
        // file it shows.
        return JSON.parseObject(AccountJobsTest.started(from, PDFViewActivity.class).getStringExtra("json")).getString("mFilePath");
    }

    /** The viewer the app opens next, opened and closed by the user. */
    private static void viewAndClose(Activity from) throws Exception {
        // The viewer is built from the intent the app started and taken through its whole
        // lifecycle to destroy. In cloudFiles, closing the viewer is what sends the document up.
        Robolectric.buildActivity(PDFViewActivity.class, AccountJobsTest.started(from, PDFViewActivity.class)).setup().pause().stop().destroy();
        // Runs whatever the viewer's teardown posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONArray bank() {
        try {
            // Up to 100 file-bank entries on page 1 for the current passCode.
            return post("v1/filebank/qryFileBanklist", "passCode", SPUtils.getString("passCode", ""), "pageNum", "1", "pageSize", "100").getJSONArray("data");
        } catch (Exception e) {
            // Checked exceptions are wrapped, so bank() can be called inside Start.until lambdas.
            throw new RuntimeException(e);
        }
    }

    private static void longClick(ListView list, int position) {
        // Calls the list's long-click listener directly with a null view and id 0, as the row's
        // long press would. This enters the file tab's selection mode.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
    }

    /** The cloud file bank (setting fileType): a new document goes up when its viewer closes, is listed, opened (downloaded), goes up again once changed, is renamed and deleted. */
    @Test
    public void cloudFiles() throws Exception {
        // fileType "1" is in the backend settings only while initSetting reads them. The finally
        // block removes it even if the call throws, so later tests see the default.
        Backend.settings().put("fileType", "1");
        try {
            SyncUtils.initSetting(RuntimeEnvironment.getApplication());
        } finally {
            Backend.settings().remove("fileType");
        }
        MainActivity main = loggedIn("13900000914", "", true);
        addNew(main, "云");
        // Opening and closing the viewer for the new document uploads it, after which the list
        // shows one row.
        viewAndClose(main);
        ListView files = main.findViewById(R.id.lv_file);
        Start.until(() -> files.getAdapter() != null && files.getAdapter().getCount() == 1);
        JSONObject up = bank().getJSONObject(0);
        assertEquals("云", up.getString("fileShowName"));
        // After upload the local copy is renamed to the file bank's id under the phone folder.
        File local = new File(Environment.getExternalStorageDirectory(), "yizhengqian/" + SPUtils.getString("phoneNumber", "") + "/" + up.getString("id") + ".pdf");
        assertTrue(local.exists());

        // The local copy is removed so the row click must download it. The download lands in
        // yizhengqian/<id>.pdf, without the phone folder.
        assertTrue(local.delete());
        files.performItemClick(null, 0, 0);
        File downloaded = new File(Environment.getExternalStorageDirectory(), "yizhengqian/" + up.getString("id") + ".pdf");
        Intent viewer = AccountJobsTest.started(main, PDFViewActivity.class);
        assertEquals(downloaded.getPath(), JSON.parseObject(viewer.getStringExtra("json")).getString("mFilePath"));
        // Appending bytes changes the file's MD5, which is how the next wait detects the new
        // upload.
        java.nio.file.Files.write(downloaded.toPath(), "% signed\n".getBytes("UTF-8"), java.nio.file.StandardOpenOption.APPEND);
        // signed in the viewer: the seal-use record names the file bank's copy
        main.sendBroadcast(new Intent("com.yizhengqian.qianzhang").putExtra("sealSN", "SN914").putExtra("signResult", "0")
                .putExtra("pdfName", downloaded.getName()));
        // Closing the viewer again uploads the changed file; the wait ends when the local MD5
        // matches the bank's fileHash, compared case-insensitively.
        Robolectric.buildActivity(PDFViewActivity.class, viewer).setup().pause().stop().destroy();
        Start.until(() -> WKUtils.getFileMD5(downloaded.getPath()).equalsIgnoreCase(bank().getJSONObject(0).getString("fileHash")));
        // Still one bank entry: the changed upload replaced the first rather than adding a second.
        assertEquals(1, bank().size());
        // the seal's use log opens the signed file read-only from the file bank
        Start.until(() -> Backend.table("sealLogs").stream().anyMatch(l -> "SN914".equals(l.getString("sealSN")) && !l.getString("fileBankLogId").isEmpty()));
        // sealSN selects the seal whose uses are listed; the other extras are given empty.
        Activity uses = Robolectric.buildActivity(com.wk.mobilesignaar.activity.SignatureManage.AuthorizationUseActivity.class, new Intent()
                .putExtra("sealSN", "SN914").putExtra("sealId", "").putExtra("toUserId", "").putExtra("sealAuthId", "")).setup().get();
        ListView log = uses.findViewById(com.wk.mobilesignaar.R.id.lv_authorization_use);
        Start.until(() -> log.getAdapter() != null && log.getAdapter().getCount() == 1);
        log.performItemClick(null, 0, 0);
        Intent readOnly = AccountJobsTest.started(uses, PDFViewActivity.class);
        // A file opened from a seal's use log goes to the viewer with ReadOnly "1".
        assertEquals("1", JSON.parseObject(readOnly.getStringExtra("json")).getString("ReadOnly"));

        longClick(files, 0);
        // The rename and delete rows belong to the main screen's file tab and act on the selected
        // row.
        main.findViewById(R.id.ll_file_fragment_rename).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) rename.findViewById(R.id.et_item_file_rename_name)).setText("云合同");
        rename.findViewById(R.id.ll_item_file_rename_confirm).performClick();
        // The dialog closes once the rename is done; only then is the bank's display name checked.
        Start.until(() -> !rename.isShowing());
        assertEquals("云合同", bank().getJSONObject(0).getString("fileShowName"));

        longClick(files, 0);
        main.findViewById(R.id.ll_file_fragment_delete).performClick();
        // Deleting removes the bank entry and also the downloaded copy on the device.
        Start.until(() -> bank().isEmpty());
        assertTrue(!downloaded.exists());
    }

    /** A small picture, as a camera or gallery gives it: a JPEG. */
    private static void jpeg(OutputStream out) throws Exception {
        // A 60 by 40 image filled with one opaque colour, written as a JPEG at quality 90.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(60, 40, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
    }

    /** A photo from the camera and a picture from the album each become a PDF (cvt/pic), listed and opened. */
    @Test
    public void imageToPdf() throws Exception {
        // Registers Media under the "media" authority, so MediaStore content URIs resolve to it.
        Robolectric.buildContentProvider(Media.class).create("media");
        MainActivity main = loggedIn("13900000916", "", true);
        new File(Environment.getExternalStorageDirectory(), "yizhengqian").mkdirs(); // as the start makes it
        main.findViewById(R.id.iv_main_add).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_item_main_add_take_photo).performClick();
        // The take-photo row starts a capture for result; EXTRA_OUTPUT is the Uri the camera would
        // write to, so the test writes the JPEG there itself.
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream photo = main.getContentResolver().openOutputStream(out)) {
            jpeg(photo);
        }
        // The result carries no data, because the photo is already at the output Uri.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        String pdf = viewed(main);
        // A camera photo becomes a PDF named only by digits in the yizhengqian root, not the phone
        // folder.
        assertTrue(pdf, pdf.matches(".*/yizhengqian/\\d+\\.pdf"));
        // ISO-8859-1 maps every byte to one char, so the header check works on binary content.
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(pdf).toPath()), "ISO-8859-1").startsWith("%PDF"));

        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/花.jpg");
        picture.getParentFile().mkdirs();
        try (OutputStream o = new java.io.FileOutputStream(picture)) {
            jpeg(o);
        }
        main.findViewById(R.id.iv_main_add).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_item_main_add_album).performClick();
        Intent album = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        // The album returns a content Uri whose id is the hash of the file's path; the Media
        // provider maps that id back to the path.
        shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Media.uri(picture)));
        // A picked picture keeps its base name: 花.jpg becomes yizhengqian/花.pdf.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "yizhengqian/花.pdf").getPath(), viewed(main));
        // Both conversions were added to the local file list.
        assertEquals(2, localList().size());

        File leaf = new File(Environment.getExternalStorageDirectory(), "DCIM/叶.jpeg"); // a type the app says it takes
        try (OutputStream o = new java.io.FileOutputStream(leaf)) {
            jpeg(o);
        }
        main.findViewById(R.id.iv_main_add).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_item_main_add_album).performClick();
        album = shadowOf(main).getNextStartedActivityForResult().intent;
        // Same flow as the album pick above, with a .jpeg extension this time.
        shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Media.uri(leaf)));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "yizhengqian/叶.pdf").getPath(), viewed(main));
    }

    /** A .docx of one paragraph. */
    private static void docx(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        // The archive holds only word/document.xml with a single paragraph. The text is inserted
        // raw, so it must contain no XML markup characters.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(file))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("word/document.xml"));
            zip.write(("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body><w:p><w:r><w:t>"
                    + text + "</w:t></w:r></w:p></w:body></w:document>").getBytes("UTF-8"));
        }
    }

    /** "+" open file: the device's Word documents and PDFs in their tabs, sorted by name, a Word file converted to PDF (d2p) and opened. */
    @Test
    public void deviceDocuments() throws Exception {
        // Loads the backend's default settings before the app reads them.
        SyncUtils.initSetting(RuntimeEnvironment.getApplication());
        Robolectric.buildContentProvider(Media.class).create("media");
        File sdcard = Environment.getExternalStorageDirectory();
        // Two Word files in different folders; both must be found, since the scan goes through the
        // Media provider's MIME filter rather than one folder.
        docx(new File(sdcard, "Download/乙方.docx"), "Second party");
        docx(new File(sdcard, "tencent/QQfile_recv/甲方.docx"), "First party");
        java.nio.file.Files.write(new File(sdcard, "Download/说明.pdf").toPath(), "%PDF-1.4\n%%EOF\n".getBytes("UTF-8"));
        MainActivity main = loggedIn("13900000917", "", true);
        main.findViewById(R.id.iv_main_add).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_item_main_add_open_file).performClick();
        Activity manage = AccountJobsTest.next(main, FileManageActivity.class);
        // Gives the file screen three seconds of main-looper time so its file query and delayed
        // posts finish before the lists are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        ListView office = manage.findViewById(R.id.lv_file_office);
        assertEquals(2, office.getAdapter().getCount());
        Start.show(manage);
        manage.findViewById(R.id.ll_file_manege_rank).performClick();
        // Sorting by name puts 甲方.docx before 乙方.docx, the reverse of their code-point order.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_file_rank_name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("甲方.docx", ((FileManageBean) office.getAdapter().getItem(0)).getFile().getName());
        assertEquals("乙方.docx", ((FileManageBean) office.getAdapter().getItem(1)).getFile().getName());

        // The PDF tab fills its own list, so the looper is run again before reading it.
        manage.findViewById(R.id.tv_file_manege_pdf).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        ListView pdfs = manage.findViewById(R.id.lv_file_pdf);
        assertEquals("说明.pdf", ((FileManageBean) pdfs.getAdapter().getItem(0)).getFile().getName());

        manage.findViewById(R.id.tv_file_manege_office).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking a Word file converts it to yizhengqian/<name>.pdf, opens the viewer from the
        // main screen and finishes the file screen.
        office.performItemClick(null, 0, 0);
        assertEquals(new File(sdcard, "yizhengqian/甲方.pdf").getPath(), viewed(main));
        assertTrue(manage.isFinishing());
    }

    /**
     * Stands in for the system's media store, which Robolectric has not: the files under external
     * storage (a file's row id the hash of its path), of a MIME type, or one by its row id.
     */
    public static class Media extends android.content.ContentProvider {
        static Uri uri(File file) {
            // The row id is String.hashCode of the path, which can be negative; query's "-?\\d+"
            // pattern allows for that.
            return android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file.getPath().hashCode());
        }

        private static void walk(File dir, java.util.List<File> out) {
            // listFiles returns null for a non-directory or unreadable path; that is treated as
            // empty. Sorting each directory makes the row order stable.
            File[] files = dir.listFiles();
            java.util.Arrays.sort(files == null ? new File[0] : files);
            for (File f : files == null ? new File[0] : files) {
                if (f.isDirectory()) {
                    walk(f, out);
                } else {
                    out.add(f);
                }
            }
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A numeric last segment means a lookup by row id. Otherwise args[0] is the MIME type
            // to match, and null args return every file.
            String last = uri.getLastPathSegment();
            // The cursor has only the DATA column, holding each file's absolute path.
            android.database.MatrixCursor rows = new android.database.MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            java.util.List<File> files = new java.util.ArrayList<>();
            walk(Environment.getExternalStorageDirectory(), files);
            for (File f : files) {
                // The extension is the text after the last '.'; a name without a dot yields the
                // whole name, since lastIndexOf gives -1.
                String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1);
                // Anything not doc, pdf or docx is typed as an image: "花.jpg" gives image/jpg and
                // "叶.jpeg" gives image/jpeg.
                String type = ext.equals("doc") ? "application/msword" : ext.equals("pdf") ? "application/pdf"
                        : ext.equals("docx") ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document" : "image/" + ext;
                if (last.matches("-?\\d+") ? last.equals(String.valueOf(f.getPath().hashCode())) : args == null || args[0].equals(type)) {
                    rows.addRow(new Object[]{f.getPath()});
                }
            }
            return rows;
        }

        @Override
        public boolean onCreate() {
            // Returns true so the provider counts as loaded; it holds no state of its own.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations support nothing: no type, no insert and zero rows changed.
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static JSONArray localList() {
        // The default "[]" gives an empty array when the key is absent, so size() works before any
        // file is added.
        return JSON.parseArray(SPUtils.getString("fileJsonArray" + SPUtils.getString("userId", ""), "[]"));
    }

    /** The four tabs; local files listed, one opened in the viewer, selected, renamed, shared, deleted. */
    @Test
    public void tabsAndLocalFiles() throws Exception {
        MainActivity main = loggedIn("13900000911", "", true);
        // Tabs and marker views are paired by index: after tab i is clicked, only views[i] may be
        // shown.
        int[] tabs = {R.id.ll_main_1, R.id.ll_main_2, R.id.ll_main_3, R.id.ll_main_4};
        int[] views = {R.id.tv_file_title, R.id.tv_news_whole, R.id.ll_mine_safety, R.id.tv_signature_manage_title};
        // Visits the tabs from last to first. The message "i/j" names the tab and marker view of a
        // failing check.
        for (int i = tabs.length - 1; i >= 0; i--) {
            main.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Start.show(main);
            for (int j = 0; j < views.length; j++) {
                View v = main.findViewById(views[j]);
                assertEquals(i + "/" + j, i == j, v != null && v.isShown());
            }
        }
        File a = newFile(main, "甲"), b = newFile(main, "乙");
        ListView files = main.findViewById(R.id.lv_file);
        assertEquals(2, files.getAdapter().getCount());
        // Row 1 is 甲, the first file made, so the newer file is listed on top.
        files.performItemClick(null, 1, 0);
        assertEquals(a.getPath(), viewed(main));

        // Long-pressing row 1 selects 甲. The rename moves it to 丙.pdf on disk and updates the
        // stored path.
        longClick(files, 1);
        Start.show(main);
        main.findViewById(R.id.ll_file_fragment_rename).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_item_file_rename_name)).setText("丙");
        dialog.findViewById(R.id.ll_item_file_rename_confirm).performClick();
        File c = new File(a.getParentFile(), "丙.pdf");
        assertTrue(c.exists() && !a.exists());
        assertTrue(localList().toString().contains(c.getPath()));

        longClick(files, 0);
        main.findViewById(R.id.tv_file_select_all).performClick();
        // FileProvider keeps its roots for the JVM; each test has its own external storage
        org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.FileProvider.class, "sCache", new java.util.HashMap<>());
        main.findViewById(R.id.ll_file_fragment_share).performClick();
        // Sharing goes through a chooser wrapping one ACTION_SEND_MULTIPLE intent with both
        // selected files as content Uris.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertEquals("content", ((Uri) send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0)).getScheme());

        longClick(files, 0);
        main.findViewById(R.id.tv_file_select_all).performClick();
        // With all rows selected, delete removes both files from disk and empties the stored list;
        // the no-data view then shows.
        main.findViewById(R.id.ll_file_fragment_delete).performClick();
        assertTrue(!b.exists() && !c.exists());
        assertEquals(0, localList().size());
        assertTrue(main.findViewById(R.id.tv_file_no_data).isShown());
    }

    /** Once the viewer has sealed a listed file (its report, as PDFViewJobsTest sees it sent), the seal's use is recorded on the server and the file marked signed. */
    @Test
    public void sealUseRecorded() throws Exception {
        MainActivity main = loggedIn("13900000913", "", true);
        File pdf = newFile(main, "签约");
        // The same broadcast the viewer sends after sealing: a signResult of "0" and the sealed
        // file's name in pdfName.
        main.sendBroadcast(new Intent("com.yizhengqian.qianzhang").putExtra("sealSN", "SN913").putExtra("signResult", "0")
                .putExtra("pdfName", pdf.getName()));
        Start.until(() -> "使用记录上传成功".equals(ShadowToast.getTextOfLatestToast()));
        // The list entry's isSign flag is stored as the string "true".
        assertEquals("true", localList().getJSONObject(0).getString("isSign"));
        // The server's seal-use row is found by its sealSN and records the file name and the
        // user's id.
        JSONObject log = Backend.table("sealLogs").stream().filter(l -> "SN913".equals(l.getString("sealSN"))).findFirst().get();
        assertEquals("签约.pdf", log.getString("sealFileName"));
        assertEquals(SPUtils.getString("userId", ""), log.getString("userId"));
    }

    /** The scan of the file and news tabs, a third-party app's intent and a push message (its serviceNo) each open the seal module's scan screen. */
    @Test
    public void scanHandOffs() throws Exception {
        MainActivity main = loggedIn("13900000912", "");
        main.findViewById(R.id.iv_file_scan).performClick();
        // The file tab's scan button hands the session passCode to the scan screen.
        assertEquals(SPUtils.getString("passCode", ""), AccountJobsTest.started(main, ToScanActivity.class).getStringExtra("passCode"));
        main.findViewById(R.id.ll_main_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.iv_news_scan).performClick();
        AccountJobsTest.started(main, ToScanActivity.class);
        // A third-party intent carries its request as JSON in msJson; a serviceNo there leads to
        // the scan screen.
        Activity third = Robolectric.buildActivity(FromThirdPartyActivity.class, new Intent().putExtra("msJson", "{\"serviceNo\":\"S1\"}")).setup().get();
        Start.show(third);
        AccountJobsTest.started(third, ToScanActivity.class);
        Robolectric.buildActivity(FromThirdPartyActivity.class, new Intent()).setup(); // another app's intent without msJson: no crash
        // A notification-opened broadcast limited to this app's package; the serviceNo in its
        // extra JSON is forwarded to the scan screen.
        main.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(main.getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"serviceNo\":\"S912\"}"));
        assertEquals("S912", AccountJobsTest.started(main, ToScanActivity.class).getStringExtra("serviceNo"));
    }

    /**
     * With a certificate of the user's on this device (enrolled and bound, as the seal
     * module's tests make one: issuance through NewCertActivity ends at the crypto library's licence,
     * which stays in force) the file tab finds no seal for it and guides to one; the automatic seal is
     * made and bound on the servers.
     */
    @Test
    public void sealGuide() throws Exception {
        // Registers the providers from the org2 and org3 packages with the JCA before any
        // certificate work.
        java.security.Security.addProvider(new org2.bouncycastle.jce.provider.BouncyCastleProvider());
        java.security.Security.addProvider(new org3.bouncycastle.jce.provider.BouncyCastleProvider());
        SealModuleJobsTest.point(port);
        SealModuleJobsTest.loggedIn("张引导", false, false);
        // The main screen is built directly, since SealModuleJobsTest.loggedIn has already set up
        // the session; with no seal for the certificate it moves to the guide.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity guide = AccountJobsTest.next(main, PerSealGuideActivity.class);
        Start.show(guide);
        guide.findViewById(R.id.ll_per_seal_guide_auto_make).performClick();
        // The wait ends on any toast with the expected prefix, so a different outcome fails the
        // exact check below rather than timing out.
        Start.until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("办理"));
        assertEquals("办理成功", ShadowToast.getTextOfLatestToast());
        // The server's seal table must hold an automatically made seal bound to the certificate's
        // CN.
        assertTrue(Backend.table("seals").stream().anyMatch(r -> "张引导".equals(r.getString("certCN")) && "系统自动生成印章".equals(r.getString("sealName"))));
    }

    private static int login(String phone, String pwd) {
        try {
            // Status 0 means success, as mine relies on; exceptions are wrapped for use in
            // Start.until lambdas.
            return post("v1/login", "pnoraccount", phone, "userPwd", pwd).getIntValue("status");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONObject post(String path, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        // form is read as key, value pairs; an odd count throws on form[i + 1]. Only values are
        // encoded: ("a","1","b","x y") gives "a=1&b=x+y". A null value fails in URLEncoder.
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        // Writing a body through getOutputStream makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // The whole reply is read as UTF-8 JSON; an error status makes getInputStream throw
        // instead.
        return JSON.parseObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }
}
