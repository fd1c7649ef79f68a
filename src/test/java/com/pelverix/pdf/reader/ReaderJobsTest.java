/*
 * Drives the PDF reader's screens under Robolectric against a local seal server. Class setup
 * starts the server with a font file, has its CA issue a signing certificate and makes one seal
 * for it. Each test's setup rewrites the app's seal config and loads the user's key into an
 * in-memory PKCS12 device. Helpers open activities, follow started intents with next, click rows
 * and popup items, search dialogs for views and poll with await, which idles the main looper
 * between checks so background work can post back. The tests cover recent files, folder browsing,
 * settings, seal creation by hand and from an image, signing through each seal dialog, signature
 * and certificate detail with a PIN change, and the About screen.
 */
package com.pelverix.pdf.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverix.pdf.reader.adapter.FileListItem;
import com.pelverix.pdf.reader.interf.ISealCreateListener;
import com.pelverix.pdf.reader.interf.ISealListListener;
import com.pelverix.pdf.reader.ui.AboutUsActivity;
import com.pelverix.pdf.reader.ui.CertDetailActivity;
import com.pelverix.pdf.reader.ui.CreateSealActivity;
import com.pelverix.pdf.reader.ui.FileDetailActivity;
import com.pelverix.pdf.reader.ui.PDFSignatureDetailActivity;
import com.pelverix.pdf.reader.ui.PDFViewActivity;
import com.pelverix.pdf.reader.ui.PDFViewJobsTest;
import com.pelverix.pdf.reader.ui.SignaturePad;
import com.pelverix.pdf.reader.util.FileHistory;
import com.pelverix.pdf.reader.util.GetSeSealByCert;
import com.pelverix.pdf.reader.util.GetSealByCert;
import com.pelverix.pdf.reader.widget.togglebutton.ToggleButton;
import com.quasadex.base.ConfigManager;
import com.quasadex.pdf.seal.IPDFCert;
import com.quasadex.pdf.seal.IPDFConfig;
import com.quasadex.pdf.seal.IPDFSignature;
import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.PDFView;
import com.quasadex.pdf.seal.global.PDFCert;
import com.quasadex.pdf.seal.verify.PDFSealVerifier;
import com.quasadex.seseal.ISealParser;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.ProviderManager.FileDevicePosition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Ca;
import stubs.server.Main;
import stubs.server.Seal;

/**
 * The reader's screens' jobs, from the screens as the app opens them, against the stand-in seal
 * server on this machine's port 8090 (R.string.BaseSEALURL names it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderJobsTest {
    /**
     * One day in milliseconds, used for history times and seal validity windows.
     */
    static final long DAY = 24L * 3600 * 1000;
    /**
     * PIN of the PKCS12 key entry and keystore, and the public-device password.
     */
    static final String PIN = "123456";
    /**
     * Bytes the server serves as a font; reaching this length on disk is how the download is known
     * to be done.
     */
    static final byte[] FONT = "a font file".getBytes();
    /**
     * Seal service URL built from the port the server actually bound; setUp writes it into the
     * config.
     */
    static String net;
    static KeyPair keys;
    static X509Certificate user;

    Context ctx;

    @BeforeClass
    public static void server() throws Exception {
        // Provider swap from the viewer tests' helper, undone in stop.
        PDFViewJobsTest.swapProviders(true);
        java.security.Security.addProvider(new org3.bouncycastle.jce.provider.BouncyCastleProvider()); // as the seal classes use it
        // The server's data folder holds the font the settings test downloads.
        File data = Files.createTempDirectory("seal-server").toFile();
        new File(data, "fonts").mkdirs();
        Files.write(new File(data, "fonts/simhei.ttf").toPath(), FONT);
        // the port R.string.BaseSEALURL names; another run on this machine may hold it a while
        long end = System.currentTimeMillis() + 600_000;
        int port;
        // Retries once a second for up to ten minutes while the fixed port is taken, calling
        // Main.stop after each BindException before trying again.
        while (true) {
            try {
                port = Main.start(Main.DEFAULT_PORT, data);
                break;
            } catch (java.net.BindException busy) {
                Main.stop();
                assertTrue("port 8090 busy", System.currentTimeMillis() < end);
                Thread.sleep(1000);
            }
        }
        net = "http://127.0.0.1:" + port + "/WYSealService/interface";
        // The handwriting recognition client finds its server through this property, here the same
        // server.
        System.setProperty("api.gardanex.com", "http://127.0.0.1:" + port); // the handwriting cloud
        keys = Main.ca().rsaKeyPair();
        // The server's CA issues a signing certificate for the generated RSA key; setUp pairs the
        // two in a keystore.
        user = Main.ca().issue(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()),
                new X500Name("CN=张三,GIVENNAME=张三,OU=测试部,O=示例公司,C=CN"), Ca.SIGN_USAGE);
        long now = System.currentTimeMillis();
        // A seal valid from a day ago to a day ahead, so the certificate's seal list holds it
        // beside those the tests make.
        Main.seal().makeSeal(user, "合同专用章", "示例公司", "张三", 1, now - DAY, now + DAY, Seal.picture(), 0);
    }

    @AfterClass
    public static void stop() {
        Main.stop();
        PDFViewJobsTest.swapProviders(false);
    }

    /** The start's settings (the app's defaults, the stand-in seal server, edition 2) and the user's soft keystore. */
    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Waits until no thread runs code of PDFApplication's nested classes, so background work
        // left by an earlier test does not overlap the config rewritten next.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> java.util.Arrays.stream(t.getStackTrace())
                .anyMatch(e -> e.getClassName().startsWith(PDFApplication.class.getName() + "$"))));
        Properties p = new Properties();
        // Starts from the defaults in assets, then overrides the edition, the server URL and a
        // one-entry local verification chain holding the CA certificate.
        try (InputStream in = ctx.getAssets().open("sealConfig.property")) {
            p.load(in);
        }
        p.setProperty(ConfigManager.BASE_SEAL_EDITION, "2");
        p.setProperty(ConfigManager.SEAL_SERVER_NET_URL, net);
        p.setProperty("cert.localverify.chaincount", "1");
        p.setProperty("cert.localverify.chaincount.1", Base64.getEncoder().encodeToString(Main.ca().caCert(false).getEncoded()));
        // Written under the same name in private files before IPDFConfig.Factory.reset, so the
        // next config that is built reads these values.
        try (OutputStream out = ctx.openFileOutput("sealConfig.property", Context.MODE_PRIVATE)) {
            p.store(out, null);
        }
        com.quasadex.seseal.Config.mContext = ctx;
        IPDFConfig.Factory.reset();
        ProviderManager manager = PDFApplication.getCertProviderManager();
        // The BC2 provider must be registered before KeyStore.getInstance names it.
        java.security.Security.addProvider(new org2.bouncycastle.jce.provider.BouncyCastleProvider());
        KeyStore p12 = KeyStore.getInstance("PKCS12", "BC2");
        p12.load(null, null);
        p12.setKeyEntry("k", keys.getPrivate(), PIN.toCharArray(), new X509Certificate[] { user });
        ByteArrayOutputStream pfx = new ByteArrayOutputStream();
        p12.store(pfx, PIN.toCharArray());
        // The key and certificate become an in-memory file device named after the signer,
        // protected by PIN.
        manager.createFileDeviceWithPKCS12("张三", FileType.BKS, pfx.toByteArray(), PIN, FileDevicePosition.Memory);
        PDFApplication.resetSealProviderManager();
        PDFApplication.isRequestOnline = true;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 60 seconds, idling the main looper before each deadline check so
     * work posted from background threads reaches the UI; past the deadline it fails with timed
     * out.
     */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A one-page blank PDF saved in dir, which is made first if missing.
     */
    File pdf(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(file);
        }
        return file;
    }

    /**
     * Builds MainActivity through its lifecycle, clicks the tab-th child of the tab bar and idles
     * so the page is in place; the tests use 0 for recent files, 1 for the browser and 2 for
     * settings.
     */
    static MainActivity main(int tab) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) a.findViewById(R.id.ll_main_tabs)).getChildAt(tab).performClick();
        idle();
        return a;
    }

    /** The view of a tab's page. */
    static View tab(MainActivity a, String name) {
        // Fragments are found by tag, so name must equal the tag the activity gave the page.
        return a.getSupportFragmentManager().findFragmentByTag(name).getView();
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Every adapter item is a FileListItem, day headers included, so headers appear among the
        // titles.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((FileListItem) list.getAdapter().getItem(i)).mTitle);
        return rows;
    }

    static View row(ListView list, int position) {
        // Builds a fresh row from the adapter rather than finding one on screen, so clicks reach
        // the adapter's listeners.
        return list.getAdapter().getView(position, null, list);
    }

    /** A row's menu button, then one of the popup's items. */
    static void menu(ListView list, int position, int item) {
        row(list, position).findViewById(R.id.iv_file_browser_itme_menu).performClick();
        android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is never shown; its click listener is called directly with the chosen menu
        // item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    static void click(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the next started intent off the activity's queue, so each call consumes one, and
        // checks its class before building that activity with it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void recentFilesByDayWithInfoDeleteAndClear() throws Exception {
        File dir = ctx.getFilesDir();
        File today = pdf(dir, "today.pdf"), yesterday = pdf(dir, "yesterday.pdf"), old = pdf(dir, "old.pdf");
        FileHistory.addHistory(ctx, today.getPath());
        // records stored on earlier days
        long noonYesterday = FileHistory.getYesterdayWeeHour() + DAY / 2;
        // Records go straight into the preferences as key, path and time joined by colons: noon
        // yesterday and three days before that; the count of 3 includes the record addHistory
        // stored.
        ctx.getSharedPreferences("FileHistoryPreferences", Context.MODE_PRIVATE).edit()
                .putString("FilePath_1", "FilePath_1:" + yesterday.getPath() + ":" + noonYesterday)
                .putString("FilePath_2", "FilePath_2:" + old.getPath() + ":" + (noonYesterday - 3 * DAY))
                .putInt("FileHistoryCount", 3).commit();

        MainActivity a = main(0);
        ListView list = a.findViewById(R.id.lv_file_browser_list);
        // Each header (today, yesterday, earlier) is followed by its files.
        assertEquals(List.of("今天", "today.pdf", "昨天", "yesterday.pdf", "更早", "old.pdf"), rows(list));

        // file info: name, time, size, path
        menu(list, 3, R.id.menu_file_history_infor);
        // Row 3 is yesterday.pdf; its info item opened FileDetailActivity for that file.
        FileDetailActivity detail = next(a, FileDetailActivity.class);
        assertEquals("yesterday.pdf", text(detail, R.id.tv_file_detail_file_name));
        assertEquals(yesterday.getPath(), text(detail, R.id.tv_file_detail_file_location));
        // The size is the byte length followed by Bytes.
        assertEquals(yesterday.length() + "Bytes", text(detail, R.id.tv_file_detail_file_size));
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd   HH:mm:ss").format(yesterday.lastModified()),
                text(detail, R.id.tv_file_detail_file_lasttime));

        menu(list, 3, R.id.menu_file_history_delete);
        // Deleting row 3 removes yesterday.pdf together with its now empty header.
        assertEquals(List.of("今天", "today.pdf", "更早", "old.pdf"), rows(list));
        menu(list, 1, R.id.menu_file_history_clean);
        // Clearing from any row empties the list, and the stored earlier-days history is empty
        // too.
        assertEquals(List.of(), rows(list));
        assertTrue(FileHistory.getHistoryYesterdayBefore(ctx).isEmpty());
    }

    @Test
    public void recentFileWithColonInItsName() throws Exception {
        // A colon in the name must survive the colon-joined record, so the row still carries the
        // full path.
        File meeting = pdf(ctx.getFilesDir(), "会议 10:30.pdf");
        FileHistory.addHistory(ctx, meeting.getPath());
        // A second add of the same path on the same day keeps one record.
        FileHistory.addHistory(ctx, meeting.getPath()); // opened again today: one record
        assertEquals(1, FileHistory.getHistoryToday(ctx).size());
        ListView list = main(0).findViewById(R.id.lv_file_browser_list);
        assertEquals(List.of("今天", "会议 10:30.pdf"), rows(list));
        assertEquals(meeting.getPath(), ((FileListItem) list.getAdapter().getItem(1)).mPath);
    }

    @Test
    public void browsesDownloadsAndOpensPdfInViewer() throws Exception {
        // The browser opens on the public Downloads folder, which gets a subfolder, a PDF and a
        // text file.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File contract = pdf(downloads, "合同.pdf");
        pdf(new File(downloads, "归档"), "旧.pdf");
        Files.write(new File(downloads, "说明.txt").toPath(), "text".getBytes());

        MainActivity a = main(1);
        ListView list = tab(a, "打开").findViewById(R.id.lv_file_browser_list);
        assertEquals(downloads.getAbsolutePath(), text(tab(a, "打开"), R.id.tv_file_browser_title));
        // The parent entry comes first and the text file is not listed.
        assertEquals(List.of("上一级目录", "归档", "合同.pdf"), rows(list));
        // Row 1 enters the subfolder; row 0 then goes back up, and row 2 opens the PDF.
        click(list, 1);
        assertEquals(List.of("上一级目录", "旧.pdf"), rows(list));
        click(list, 0);
        click(list, 2);

        assertEquals(1, FileHistory.getHistoryToday(ctx).size());
        // Opening adds one history record with the path set between colons.
        assertTrue(FileHistory.getHistoryToday(ctx).get(0).contains(":" + contract.getPath() + ":"));
        PDFViewActivity viewer = next(a, PDFViewActivity.class);
        assertEquals("1/1", text(viewer, R.id.tv_pdf_page));
        // and it is in the recent list
        assertEquals(List.of("今天", "合同.pdf"), rows(main(0).findViewById(R.id.lv_file_browser_list)));
    }

    static Dialog dialog() {
        // Waits for a dialog that is showing, since dialogs may open only after background work.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Picks item i of the showing settings dialog (a CommonDialog list). */
    static void pick(int i) {
        // The first ListView in the dialog's decor view is taken as its item list.
        click((ListView) find(dialog().getWindow().getDecorView(), ListView.class), i);
    }

    /**
     * Depth-first search that returns the first view of the type, the view itself included, or
     * null when none matches.
     */
    static View find(View v, Class<?> type) {
        if (type.isInstance(v))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null)
                    return f;
            }
        return null;
    }

    /** Types into the showing dialog's field and presses its button with the text. */
    static void enter(String value, String button) {
        View root = dialog().getWindow().getDecorView();
        ((EditText) find(root, EditText.class)).setText(value);
        List<View> found = new ArrayList<>();
        // The first view whose text matches button is clicked.
        root.findViewsWithText((java.util.ArrayList<View>) found, button, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    @Test
    public void usableSignColoursAreSavedAndReadBack() {
        IPDFConfig config = PDFApplication.getConfig();
        int[] colours = { 0xFF000000, 0xFFFF0000, 0xFF0000FF };
        // Three ARGB colours must come back in the same order.
        config.setSignUseableColor(colours);
        org.junit.Assert.assertArrayEquals(colours, config.getSignUseableColor());
    }

    @Test
    public void settingsAreSavedAndReadBack() throws Exception {
        // the seal office lets each app choose the time on seals and the timestamp server
        Main.seal().setConfig("base.seal.showTime", "2");
        // Both set to "2" for the test and back to "1" in finally, so later tests meet the
        // server's settings unchanged.
        Main.seal().setConfig("base.timeStamp.enable", "2");
        try {
            settings();
        } finally {
            Main.seal().setConfig("base.seal.showTime", "1");
            Main.seal().setConfig("base.timeStamp.enable", "1");
        }
    }

    void settings() throws Exception {
        MainActivity a = main(2);
        View s = a.findViewById(R.id.tb_setting_public_enable).getRootView();
        // Nothing is clicked until the time-on-seal row has become visible.
        await(() -> s.findViewById(R.id.rl_setting_time_show_enable).getVisibility() == View.VISIBLE);
        IPDFConfig config = PDFApplication.getConfig();

        // public-device mode: the signing certificates are offered; without one chosen it goes off again
        // (choosing one opens the PIN dialog, which runs the main looper itself and leaves it by an
        // exception; under Robolectric an exception out of the main looper parks it for good)
        s.findViewById(R.id.tb_setting_public_enable).performClick();
        assertTrue(config.isPublicEquipment());
        // The certificate dialog offers the signer's certificate first.
        Dialog certs = dialog();
        ListView names = (ListView) find(certs.getWindow().getDecorView(), ListView.class);
        assertEquals("张三", names.getAdapter().getItem(0).toString());
        ArrayList<View> cancel = new ArrayList<>();
        certs.getWindow().getDecorView().findViewsWithText(cancel, "取消", View.FIND_VIEWS_WITH_TEXT);
        // Cancel closes the dialog, and with no certificate chosen public-device mode turns off
        // again.
        cancel.get(0).performClick();
        assertFalse(certs.isShowing());
        assertFalse(config.isPublicEquipment());

        // fingerprint on, 3 times
        s.findViewById(R.id.tb_setting_fingerprint_enable).performClick();
        // The row opens a count dialog, where 3 is entered and confirmed.
        s.findViewById(R.id.rl_setting_fingerprint_enable_content).performClick();
        enter("3", "确定");
        assertTrue(config.isFingerprint());
        assertEquals(3, config.getFingerprintTimes());

        // time on the seal: on, format, position, colour, size
        s.findViewById(R.id.tb_setting_time_show_enable).performClick();
        s.findViewById(R.id.rl_settings_time_show_format).performClick();
        // Each pick chooses by list index; the checks below compare with TimeShowUtil's value
        // arrays at the same indexes.
        pick(1);
        s.findViewById(R.id.rl_settings_time_show_font_position).performClick();
        pick(0);
        s.findViewById(R.id.rl_settings_time_show_font_color).performClick();
        pick(1);
        s.findViewById(R.id.rl_settings_time_show_font_size).performClick();
        pick(2);
        // the font: downloaded from the seal server, then chosen
        s.findViewById(R.id.rl_settings_time_show_font_name).performClick();
        ListView fonts = (ListView) find(dialog().getWindow().getDecorView(), ListView.class);
        // Row 1 is the downloadable font; tapping its progress view starts the download into fonts
        // in external storage.
        View hei = row(fonts, 1);
        hei.findViewById(R.id.pb_dialog).performClick();
        File font = new File(Environment.getExternalStorageDirectory(), "fonts/simhei.ttf");
        // The download is done once the file has the server's font length.
        await(() -> font.length() == FONT.length);
        click(fonts, 1);
        assertTrue(config.getTimeShowEnable());
        assertEquals(com.quasadex.pdf.seal.TimeShowUtil.getSupportFormatValue()[1], config.getTimeShowFormat());
        assertEquals(com.quasadex.pdf.seal.TimeShowUtil.getSupportPositionValue()[0], config.getTimeShowPosition());
        assertEquals(com.quasadex.pdf.seal.TimeShowUtil.getSupportFontColorValue()[1], config.getTimeShowFontColor());
        assertEquals(com.quasadex.pdf.seal.TimeShowUtil.getSupportFontSizeValue()[2], config.getTimeShowFontSize());
        assertEquals("黑体", config.getTimeShowFontName());
        assertEquals("黑体", text(s, R.id.tv_settings_time_show_font_name));

        // timestamp server on; handwriting bits
        s.findViewById(R.id.tb_setting_time_show_stamp_enable).performClick();
        assertTrue(config.getTimeStampEnable());
        int sign = config.getSignEnable();
        s.findViewById(R.id.tb_setting_written_resume_scale_enable).performClick();
        s.findViewById(R.id.tb_setting_written_resize_enable).performClick();
        // Together the two toggles flip the bits of value 2 and 4 in the sign flags (6 is binary
        // 110), so a start value of 1 would end as 7.
        assertEquals(sign ^ 6, config.getSignEnable());

        // the server URL: the same server under another spelling of this machine
        String other = net.replace("127.0.0.1", "localhost");
        // The same server under another host name, so later requests still reach it.
        s.findViewById(R.id.rl_settings_single_seal_server).performClick();
        enter(other, "确定");
        assertEquals(other, config.getSealServerURL());

        // screen orientation: landscape, MainActivity starts again in it
        s.findViewById(R.id.rl_setting_screen_orientation).performClick();
        // Index 1 is landscape, saved as "1"; the change restarts MainActivity in that
        // orientation.
        pick(1);
        assertEquals("1", config.getScreenOrientation());
        MainActivity again = next(a, MainActivity.class);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, again.getRequestedOrientation());

        // read back on a new settings screen
        IPDFConfig.Factory.reset();
        // After the reset the new settings screen reads only what was saved.
        View t = main(2).findViewById(R.id.tb_setting_public_enable).getRootView();
        await(() -> t.findViewById(R.id.rl_setting_time_show_enable).getVisibility() == View.VISIBLE);
        // Public-device mode stays off after the cancel above.
        assertFalse(((ToggleButton) t.findViewById(R.id.tb_setting_public_enable)).isToggleOn());
        assertTrue(((ToggleButton) t.findViewById(R.id.tb_setting_fingerprint_enable)).isToggleOn());
        assertEquals("3", text(t, R.id.tv_settings_fingerprint_times));
        assertTrue(((ToggleButton) t.findViewById(R.id.tb_setting_time_show_enable)).isToggleOn());
        assertEquals("黑体", text(t, R.id.tv_settings_time_show_font_name));
        assertTrue(((ToggleButton) t.findViewById(R.id.tb_setting_time_show_stamp_enable)).isToggleOn());
        assertEquals(other, text(t, R.id.tv_settings_seal_server));
        assertEquals("横屏", text(t, R.id.tv_setting_screen_orientation));
    }

    /**
     * xy holds x,y pairs: the first pair is the down, the last the up and each pair between a
     * move, with times rising by index; two pairs such as (5,5,5,5) send just a down and an up.
     */
    static void stroke(View pad, float... xy) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length - 2; i += 2)
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    /** What a new-seal screen hands GetSealByCert: the certificate, no picture (so it is written by hand), the seal's data. */
    static JSONObject newSeal(String picture) throws Exception {
        long now = System.currentTimeMillis();
        return new JSONObject().put("certB64", Base64.getEncoder().encodeToString(user.getEncoded())).put("sealB64", picture)
                .put("userType", 0).put("sealName", "手写章").put("userName", "张三").put("sealOwner", "张三")
                .put("sealStart", now - DAY).put("sealExprie", now + 30 * DAY).put("isVerify", "0");
    }

    @Test
    public void createsSealByHandOnSealServer() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // With no listener, CreateSeal starts CreateSealActivity for a result, read from the
        // host's queue next.
        new GetSealByCert(host).CreateSeal(newSeal("").toString(), null);
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        CreateSealActivity a = Robolectric.buildActivity(CreateSealActivity.class, started).setup().visible().get();
        SignaturePad pad = a.findViewById(R.id.signature_pad);
        // Layout must give the pad a size before strokes are drawn on it.
        await(() -> pad.getWidth() > 0);

        // pen: red, thickest line; write; eraser; clear; write again
        ((android.widget.CheckBox) a.findViewById(R.id.cb_pen_sel)).setChecked(true);
        ViewGroup colours = a.findViewById(R.id.written_menu_layout_color);
        // A tap on the second colour swatch picks red, as the config check shows.
        stroke(colours.getChildAt(1), 5, 5, 5, 5);
        ((android.widget.CheckBox) a.findViewById(R.id.cb_pen_sel)).setChecked(true);
        // Row 3 of the line-width list gives width 3.
        click((ListView) a.findViewById(R.id.lv_line_width), 3);
        assertEquals(0xFFFF0000, PDFApplication.getConfig().getSignColor());
        assertEquals(3, PDFApplication.getConfig().getSignWidth());
        stroke(pad, 40, 40, 120, 90, 200, 60);
        ((android.widget.CheckBox) a.findViewById(R.id.cb_pen_eraser)).setChecked(true);
        // An eraser stroke goes over the drawing; clear then leaves the pad empty.
        stroke(pad, 40, 40, 200, 90);
        ((android.widget.CheckBox) a.findViewById(R.id.cb_pen_eraser)).setChecked(false);
        a.findViewById(R.id.tv_collect_signature_clear).performClick();
        assertTrue(pad.isEmpty());
        stroke(pad, 30, 50, 150, 80, 260, 40);
        assertFalse(pad.isEmpty());

        View bar = a.getSupportActionBar().getCustomView();
        ((EditText) bar.findViewById(R.id.et_sign_name)).setText("我的签名");
        // Build sends the drawing and name to the server; the activity finishes with result code
        // 102 and a JSON result.
        bar.findViewById(R.id.iv_sign_build).performClick();
        await(a::isFinishing);
        assertEquals(102, shadowOf(a).getResultCode());
        JSONObject result = new JSONObject(shadowOf(a).getResultIntent().getStringExtra("json"));
        assertEquals("0", result.getString("code"));
        assertEquals("我的签名", result.getString("sealName"));
        // the seal the server made holds the red handwriting
        byte[] saved = Files.readAllBytes(new File(a.getFilesDir(), "yizhengqian/Signature.png").toPath());
        // The saved signature image must hold at least one pure red pixel in the pen colour chosen
        // above.
        android.graphics.Bitmap png = android.graphics.BitmapFactory.decodeByteArray(saved, 0, saved.length);
        boolean red = false;
        // Scans column by column and stops at the first red pixel.
        for (int x = 0; x < png.getWidth() && !red; x++)
            for (int y = 0; y < png.getHeight() && !red; y++)
                red = png.getPixel(x, y) == 0xFFFF0000;
        assertTrue(red);

        // save-only mode (an empty "json"): the drawing goes back as the result
        CreateSealActivity only = Robolectric.buildActivity(CreateSealActivity.class,
                new Intent(host, CreateSealActivity.class).putExtra("json", "")).setup().visible().get();
        // An empty json extra puts the screen in save-only mode, with no server call.
        SignaturePad pad2 = only.findViewById(R.id.signature_pad);
        await(() -> pad2.getWidth() > 0);
        stroke(pad2, 30, 50, 150, 80, 260, 40);
        only.getSupportActionBar().getCustomView().findViewById(R.id.iv_sign_build).performClick();
        await(only::isFinishing);
        // The drawing comes back as an encoded picture under sealpic, longer than 100 characters.
        assertTrue(new JSONObject(shadowOf(only).getResultIntent().getStringExtra("json")).getString("sealpic").length() > 100);
    }

    @Test
    public void createsSealFromImageAndListsCertificateSeals() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String[] made = new String[1];
        // With a picture and a listener the seal is made without the drawing screen; a failure
        // becomes text that does not parse as JSON, so the test fails at the parse below.
        new GetSealByCert(host).CreateSeal(newSeal(Base64.getEncoder().encodeToString(Seal.picture())).toString(), new ISealCreateListener() {
            public void onSealCreateSuccess(String json) {
                made[0] = json;
            }

            public void onSealCreateFailed(String message) {
                made[0] = "failed: " + message;
            }
        });
        await(() -> made[0] != null);
        JSONObject seal = new JSONObject(made[0]);
        assertEquals("0", seal.getString("code"));

        // the certificate's seals, newest first
        PDFApplication.loadCerts();
        // One-slot arrays let the listener hand the list back; a failure yields an empty list,
        // which fails containsAll.
        List<ISealParser>[] seals = new List[1];
        new GetSeSealByCert(host).CreateSeal(((PDFCert) PDFApplication.getCertList().get(0)).getSignCert(), false, new ISealListListener() {
            public void onSealListSuccess(List<ISealParser> list) {
                seals[0] = new ArrayList<>(list);
            }

            public void onSealListFailed() {
                seals[0] = List.of();
            }
        });
        await(() -> seals[0] != null);
        // The list holds both the seal just made and the one made at class setup, and one entry
        // has the new seal's serial number.
        assertTrue(seals[0].stream().map(x -> x.getSealName()).collect(java.util.stream.Collectors.toList()).containsAll(List.of("手写章", "合同专用章")));
        String serial = seal.getString("sealSerialNumber");
        assertTrue(seals[0].stream().anyMatch(x -> x.getSerialNumber().equals(serial)));
    }

    /** Picks seal i in the showing seal dialog, once its list is loaded. */
    public static void pickSeal(int i) {
        // Waits until the dialog's seal list exists, is visible and holds more than i items.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.gv_quick_option_list) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.gv_quick_option_list).getVisibility() == View.VISIBLE && count(
                        ShadowDialog.getLatestDialog().findViewById(R.id.gv_quick_option_list)) > i);
        View list = ShadowDialog.getLatestDialog().findViewById(R.id.gv_quick_option_list);
        // RecyclerView rows exist only after layout, so the list is measured 1000 wide and laid
        // out before row i is clicked; other lists take an item click.
        if (list instanceof RecyclerView) {
            RecyclerView r = (RecyclerView) list;
            r.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
            r.layout(0, 0, 1000, r.getMeasuredHeight());
            r.findViewHolderForAdapterPosition(i).itemView.performClick();
        } else {
            click((AbsListView) list, i);
        }
        idle();
    }

    /**
     * A list whose adapter is not yet set counts as empty.
     */
    static int count(View list) {
        if (list instanceof RecyclerView)
            return ((RecyclerView) list).getAdapter() == null ? 0 : ((RecyclerView) list).getAdapter().getItemCount();
        return ((AbsListView) list).getAdapter() == null ? 0 : ((AbsListView) list).getAdapter().getCount();
    }

    static PDFViewActivity viewer(File file, String certG, String signType) throws Exception {
        // Viewer options: the file, page 0, not read-only, the signer's certificate name and the
        // seal dialog kind.
        JSONObject json = new JSONObject().put("mFilePath", file.getPath()).put("page", "0").put("ReadOnly", "0")
                .put("pSignCertG", certG).put("SignType", signType).put("UserType", "0");
        return Robolectric.buildActivity(PDFViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), PDFViewActivity.class)
                .putExtra("json", json.toString())).setup().get();
    }

    static void awaitToast(String text) {
        try {
            // On timeout the error reports the last toast seen.
            await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            throw new AssertionError("toast: " + ShadowToast.getTextOfLatestToast(), e);
        }
    }

    static PDFView view(PDFViewActivity a) {
        return (PDFView) a.findViewById(R.id.pdf_view);
    }

    /**
     * Opens the seal dialog, picks the first seal, confirms, and waits for the success toast and
     * the reloaded file; toasts are then cleared so the next wait starts clean.
     */
    static void signWithDialog(PDFViewActivity a) {
        a.findViewById(R.id.btn_pdf_seal).performClick();
        pickSeal(0);
        a.findViewById(R.id.btn_pdf_sign_ok).performClick();
        awaitToast("签章成功");
        await(() -> view(a).isFileLoadFinished());
        ShadowToast.reset();
    }

    static void publicDevice() {
        IPDFConfig config = PDFApplication.getConfig();
        config.setPublicEquipment(true);
        config.setPublicCertUnique("张三");
        config.setPublicPassword(PIN);
    }

    @Test
    public void signsWithSealFromEachSealDialog() throws Exception {
        publicDevice();
        File file = pdf(ctx.getFilesDir(), "dialogs.pdf");
        // the reader's own lists open the viewer with the file alone: all seals of this device
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(file.getPath()), ctx, PDFViewActivity.class);
        // A plain view intent with the path as its data.
        signWithDialog(Robolectric.buildActivity(PDFViewActivity.class, intent).setup().get());
        // the host app names the signer's certificate: its seals as a grid, or as a list
        signWithDialog(viewer(file, "张三", "1"));
        signWithDialog(viewer(file, "张三", "0"));
        // Three signings of one file leave three seals in it.
        assertEquals(3, new com.quasadex.pdf.seal.PDFManagerInterface(ctx).getSealCount(file.getPath()));
    }

    @Test
    public void showsSignatureAndCertificateDetailAndChangesPin() throws Exception {
        publicDevice();
        File file = pdf(ctx.getFilesDir(), "detail.pdf");
        PDFViewActivity v = viewer(file, "", "");
        signWithDialog(v);
        // Waits until the verifier lists the one signature.
        await(() -> PDFSealVerifier.getInstance(v).getSignatureSortList().size() == 1);
        IPDFSignature signature = PDFSealVerifier.getInstance(v).getSignatureSortList().get(0);
        // the verify icon of the seal's menu
        v.onPDFMenuClickVerifySignature(signature);
        PDFSignatureDetailActivity d = next(v, PDFSignatureDetailActivity.class);
        await(() -> d.findViewById(R.id.rl_signature_detail).getVisibility() == View.VISIBLE);
        assertEquals("电子印章:" + signature.getPDFSeal().getName(), text(d, R.id.tv_signature_detail_seal_text));
        assertEquals("验证文档完好无损", text(d, R.id.tv_signature_detail_overview));
        ListView catalog = d.findViewById(R.id.lv_signature_detail_catalog);
        click(catalog, 0);
        d.findViewById(R.id.tv_signature_detail_parser_title).performClick();
        CertDetailActivity c = next(d, CertDetailActivity.class);
        assertEquals("张三", text(c, R.id.tv_cert_detail_user_cn));
        assertEquals("示例公司", text(c, R.id.tv_cert_detail_user_o));
        // Opened from a signature, the certificate screen hides the change-PIN row.
        assertEquals(View.GONE, c.findViewById(R.id.tv_cert_detail_set_passwd).getVisibility());

        // as certificate management opens it: the PIN of a key the seal server keeps can be changed
        String cn = com.quasadex.base.SealServerJobsTest.install(ctx, "13800000009").getSubjectDN().getItem("CN", 0);
        // A certificate whose key the seal server keeps is installed, and its common name read;
        // the list is then reloaded to hold it.
        PDFApplication.loadCerts();
        // The true flag opens the screen as certificate management does, with the change-PIN row
        // shown.
        CertDetailActivity.startCertActivity(v, installed(cn), true);
        CertDetailActivity m = next(v, CertDetailActivity.class);
        m.findViewById(R.id.tv_cert_detail_set_passwd).performClick();
        View edit = dialog().getWindow().getDecorView();
        List<EditText> fields = new ArrayList<>();
        collect(edit, fields);
        // Fields in layout order: the current PIN, held by the server for that key, then the new
        // PIN twice.
        fields.get(0).setText(Main.seal().keyPassword(cn));
        fields.get(1).setText("654321");
        fields.get(2).setText("654321");
        ArrayList<View> ok = new ArrayList<>();
        edit.findViewsWithText(ok, "确定", View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        awaitToast("密码修改成功");
        // The server now keeps the new PIN, and logging in with it succeeds.
        assertEquals("654321", Main.seal().keyPassword(cn));
        installed(cn).logout();
        installed(cn).login("654321");
        assertTrue(installed(cn).isLogin());
    }

    static IPDFCert installed(String cn) {
        for (IPDFCert c : PDFApplication.getCertList())
            if (c.getCertCommonName().equals(cn))
                return c;
        // Fails when no installed certificate has that common name.
        throw new AssertionError("no certificate " + cn);
    }

    /**
     * Collects EditTexts depth-first in child order, which fixes the field order used above.
     */
    static void collect(View v, List<EditText> into) {
        if (v instanceof EditText)
            into.add((EditText) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), into);
    }

    @Test
    public void aboutFromMainMenu() {
        MainActivity a = main(0);
        shadowOf(a).clickMenuItem(R.id.menu_main_about);
        AboutUsActivity about = next(a, AboutUsActivity.class);
        IPDFConfig config = PDFApplication.getConfig();
        // App name and version joined by " V"; the seal line shows the seal version after the
        // network-edition label.
        assertEquals(config.getAPPName() + " V" + config.getAPPVersion(), text(about, R.id.tv_about_us_app_name));
        assertEquals("网络版 V" + config.getSealVersion(), text(about, R.id.tv_about_us_seal_version));
        assertNotNull(text(about, R.id.tv_about_us_copyright));
    }
}
