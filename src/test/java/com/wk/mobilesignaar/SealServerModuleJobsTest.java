/*
 * Runs the seal-management jobs that reach the seal-making server. These are real-name receipt
 * with stamping, company grants with paging, two management screens side by side, and four ways of
 * making a seal (crop, photo, handwriting pad, album). Each test logs a fresh user in through
 * SealModuleJobsTest's helpers, opens screens with open() or follows started intents with next(),
 * and pumps the main looper with Start.until() before it checks the backend's tables. settings()
 * rewrites the seal library's config file and resets its cached state before every test. servers()
 * and stop() share the port and the swapped security providers with SealModuleJobsTest.
 */
package com.wk.mobilesignaar;

import static com.wk.mobilesignaar.SealModuleJobsTest.loggedIn;
import static com.wk.mobilesignaar.SealModuleJobsTest.next;
import static com.wk.mobilesignaar.SealModuleJobsTest.order;
import static com.wk.mobilesignaar.SealModuleJobsTest.orderRow;
import static com.wk.mobilesignaar.SealModuleJobsTest.post;
import static com.wk.mobilesignaar.SealModuleJobsTest.scanned;
import static com.wk.mobilesignaar.SealModuleJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasadex.base.ConfigManager;
import com.quasadex.pdf.seal.IPDFConfig;
import com.quasadex.pdf.seal.PDFApplication;
import com.wk.mobilesign.Start;
import com.wk.mobilesign.application.MyApplication;
import com.wk.mobilesignaar.activity.SignatureManage.AuthorizationUseActivity;
import com.wk.mobilesignaar.activity.SignatureManage.NewSealActivity;
import com.wk.mobilesignaar.activity.SignatureManage.SealAddActivity;
import com.wk.mobilesignaar.activity.SealCropActivity;
import com.wk.mobilesignaar.activity.SignatureManageActivity;
import com.wk.mobilesignaar.utils.SPUtils;
import com.wk.mobilesignaar.utils.check.view.HListView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.time.Duration;
import java.util.Base64;
import java.util.Properties;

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

import stubs.server.Backend;
import stubs.server.Ca;
import stubs.server.Main;
import stubs.server.Seal;

/**
 * The seal module's jobs that reach the seal-making server, whose address is the resource
 * BaseSEALURL (127.0.0.1:8090): the stand-in servers run on that port (SealModuleJobsTest.servers).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SealServerModuleJobsTest {

    @BeforeClass
    public static void servers() throws Exception {
        // Swaps out the BC2 and BC3 providers, registers this sandbox's own copies and waits for
        // DEFAULT_PORT, so the URL in settings() matches the bound port.
        SealModuleJobsTest.servers();
    }

    @AfterClass
    public static void stop() {
        // Stops the servers and puts back the providers that other sandboxes had registered.
        SealModuleJobsTest.stop();
    }

    /** The start's seal settings (sealConfig.property): the stand-in seal server, edition 2, its CA. */
    @Before
    public void settings() throws Exception {
        // Runs before each test, so that every test starts the seal library from a freshly written
        // config.
        Context ctx = RuntimeEnvironment.getApplication();
        Properties p = new Properties();
        // Seal edition 2, the edition the seal library reads from this key.
        p.setProperty(ConfigManager.BASE_SEAL_EDITION, "2");
        // Points the seal service at the stub server on DEFAULT_PORT, the port servers() always
        // ends up holding.
        p.setProperty(ConfigManager.SEAL_SERVER_NET_URL, "http://127.0.0.1:" + Main.DEFAULT_PORT + "/WYSealService/interface");
        // One certificate in the local verification chain, given under key suffix 1 as the base64
        // DER of the stub CA's certificate, so certificates that CA issues pass local checks.
        p.setProperty("cert.localverify.chaincount", "1");
        p.setProperty("cert.localverify.chaincount.1", Base64.getEncoder().encodeToString(Main.ca().caCert(false).getEncoded()));
        // MODE_PRIVATE replaces any earlier copy of sealConfig.property in the app's private
        // files.
        try (OutputStream out = ctx.openFileOutput("sealConfig.property", Context.MODE_PRIVATE)) {
            p.store(out, null);
        }
        // The seal library keeps its context in a static field, which is set here to this
        // sandbox's application.
        com.quasadex.seseal.Config.mContext = ctx;
        // Resetting the config factory makes the next read pick up the file written above instead
        // of a cached copy.
        IPDFConfig.Factory.reset();
        PDFApplication.resetSealProviderManager(); // as a new process: the seal library's lists empty
    }

    /**
     * A user not yet verified scans a real-name order (a company with its name
     * set, then a person on the same device): a certificate is enrolled into a soft keystore and
     * bound, the order's seal picture becomes their seal; the person syncs on the seal tab and
     * stamps an order with it: the seal hash is signed, the stamp recorded and its use logged.
     */
    @Test
    public void realNameReceipt_stamp() throws Exception {
        // A company first and then a person on the same device; the person logs in last, so theirs
        // is the session the stamping part of this test uses.
        for (String name : new String[] {"实名公司", "孙实名"}) {
            // Without a certificate the user starts unverified, with userIdentity "0".
            loggedIn(name, name.endsWith("公司"), false, false);
            assertEquals("0", SPUtils.getString("userIdentity", ""));
            // The stub CA issues a signing certificate for a fresh RSA key with CN and GIVENNAME
            // set to the user's name; the order carries it to the device.
            KeyPair keys = Main.ca().rsaKeyPair();
            String signCert = Base64.getEncoder().encodeToString(Main.ca().issue(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()),
                    new X500Name("CN=" + name + ",GIVENNAME=" + name + ",C=CN"), Ca.SIGN_USAGE).getEncoded());
            // opType 14 is the real-name receipt order; it carries the certificate and the seal
            // picture that becomes the user's seal.
            String receipt = order("opType", "14", "appName", "实名平台", "userId", "everybody", "signCert", signCert,
                    "sealImgB64Array", Base64.getEncoder().encodeToString(Seal.picture())).getString("serviceNo");
            Activity identity = scanned(receipt);
            identity.findViewById(R.id.tv_identity_confirm).performClick();
            // Confirming starts another screen, and next() builds that screen and saves a
            // screenshot of it.
            next(identity);
            // The receipt is done once the stored userIdentity turns "1"; commonCert then holds
            // the certificate's name.
            Start.until(() -> "1".equals(SPUtils.getString("userIdentity", "")));
            assertEquals(name, SPUtils.getString("commonCert", ""));
            assertTrue(Backend.table("seals").stream().anyMatch(s -> name.equals(s.getString("certCN"))));
        }
        // A scan value of "0" opens the management screen as the app's tab does; the screen stays
        // open and is checked again after stamping.
        Activity manage = open(SignatureManageActivity.class, new Intent().putExtra("scan", "0"));
        // Sync pulls the person's seals from the server, and the wait ends on the sync-success
        // toast.
        manage.findViewById(R.id.tv_signature_manage_sync).performClick();
        Start.until(() -> "同步成功".equals(toast()));

        // opType 2 is a stamping order addressed to the logged-in person's userId.
        String stamp = order("opType", "2", "appName", "合同系统", "userId", SPUtils.getString("userId", ""),
                "originalB64", Base64.getEncoder().encodeToString("合同".getBytes("UTF-8"))).getString("serviceNo");
        Activity seal = scanned(stamp);
        GridView grid = seal.findViewById(R.id.gv_seal_left);
        // Waits until the seal grid has loaded exactly two entries.
        Start.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        Start.show(seal);
        // Selecting the first entry before confirming makes it the seal used; the order's state
        // turns "sealed" and a use row appears in sealLogs.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        seal.findViewById(R.id.tv_seal_left_confirm).performClick();
        Start.until(() -> "sealed".equals(orderRow(stamp).getString("state")));
        Start.until(() -> !Backend.table("sealLogs").isEmpty());

        // the management tab (the app's tab 4; its screen here), my signatures; the seal's use log
        ListView mine = manage.findViewById(R.id.lv_signature);
        // The management list, which was opened earlier, must have refreshed to one seal, and its
        // state label is checked below.
        Start.until(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 1);
        Start.show(manage);
        assertEquals("生效中", ((TextView) mine.getAdapter().getView(0, null, mine).findViewById(R.id.tv_item_signature_state)).getText().toString());
        // Finds the person's seal serial in the backend, since the use-log screen is keyed by
        // sealSN and the other extras are left empty.
        String sealSN = Backend.table("seals").stream().filter(s -> "孙实名".equals(s.getString("certCN"))).findFirst().get().getString("sealSN");
        Activity uses = open(AuthorizationUseActivity.class, new Intent().putExtra("sealSN", sealSN).putExtra("sealId", "").putExtra("toUserId", "").putExtra("sealAuthId", ""));
        ListView log = uses.findViewById(R.id.lv_authorization_use);
        // The single stamp above must show as one row of the seal's use log.
        Start.until(() -> log.getAdapter() != null && log.getAdapter().getCount() == 1);
        Start.show(uses);
    }

    /**
     * A company receives its certificate and seal; its seals with
     * their use counts; it grants the seal to a person (contact, dates, code), sees the grant,
     * switches it off and on; the person, on this device, finds the seal authorised to them.
     */
    @Test
    public void companySeals_grant_grants_authorisedToMe() throws Exception {
        // An empty name makes loggedIn register the company under its default name, which is why
        // the certificate below carries that same CN.
        loggedIn("", true, false, false);
        KeyPair keys = Main.ca().rsaKeyPair();
        String signCert = Base64.getEncoder().encodeToString(Main.ca().issue(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()),
                new X500Name("CN=示例公司,GIVENNAME=示例公司,C=CN"), Ca.SIGN_USAGE).getEncoded());
        Activity identity = scanned(order("opType", "14", "appName", "实名平台", "userId", "everybody", "signCert", signCert,
                "sealImgB64Array", Base64.getEncoder().encodeToString(Seal.picture())).getString("serviceNo"));
        identity.findViewById(R.id.tv_identity_confirm).performClick();
        next(identity);
        Start.until(() -> "1".equals(SPUtils.getString("userIdentity", "")));

        Activity manage = open(SignatureManageActivity.class, new Intent().putExtra("scan", "0"));
        ListView seals = manage.findViewById(R.id.lv_seal_manage_manage);
        // The company's single seal must show a use count of "0", as it has stamped nothing yet.
        Start.until(() -> seals.getAdapter() != null && seals.getAdapter().getCount() == 1
                && "0".equals(((TextView) seals.getAdapter().getView(0, null, seals).findViewById(R.id.tv_item_seal_manage_file_number)).getText().toString()));
        Start.show(manage);

        String person = "13911112222";
        Activity add = open(SealAddActivity.class, new Intent());
        HListView hlv = add.findViewById(R.id.seal_add_hlv);
        // The horizontal list shows the company's seal as its only child, and clicking it picks
        // that seal for the grant.
        Start.until(() -> hlv.getChildCount() == 1);
        hlv.getChildAt(0).performClick();
        ((EditText) add.findViewById(R.id.seal_add_name_et)).setText("周用章");
        ((EditText) add.findViewById(R.id.seal_add_mobile_et)).setText(person);
        ((CheckBox) add.findViewById(R.id.seal_add_sealcode_cb)).setChecked(true);
        ((TextView) add.findViewById(R.id.seal_add_sealcode0_tv)).setText("2468");
        ((TextView) add.findViewById(R.id.seal_add_sealcode1_tv)).setText("2468");
        Start.show(add);
        // The grant goes to the backend with the seal code typed twice; the first row of the auths
        // table then holds that code.
        add.findViewById(R.id.seal_add_submit_ll).performClick();
        Start.until(() -> "添加成功".equals(toast()));
        assertEquals("2468", Backend.table("auths").get(0).getString("authCode"));

        // The right-hand tab shows the grants; the RecyclerView is looked up only after the
        // switch, as it may not exist before.
        manage.findViewById(R.id.tv_signature_manage_right).performClick();
        Start.until(() -> manage.findViewById(R.id.rv_seal_authorize) != null);
        RecyclerView grants = manage.findViewById(R.id.rv_seal_authorize);
        Start.until(() -> grants.getAdapter() != null && grants.getAdapter().getItemCount() >= 1 && grants.getChildCount() > 0);
        Start.show(manage);
        // The first click turns the grant off (backend status 0) and the second turns it back on
        // (status 1); each time both the row's state text and the table are checked.
        for (String state : new String[] {"已失效", "生效中"}) {
            grants.getChildAt(0).findViewById(R.id.iv_item_seal_authorize_switch).performClick();
            Start.until(() -> grants.getChildCount() > 0 && state.equals(((TextView) grants.getChildAt(0).findViewById(R.id.tv_item_seal_authorize_state)).getText().toString()));
            assertEquals(state.equals("生效中") ? 1 : 0, Backend.table("auths").get(0).getIntValue("status"));
        }

        // two pages of grants: scrolled down to the end, the second page comes, once and whole
        com.alibaba.fastjson.JSONObject grant = Backend.table("auths").get(0);
        // Adds 100 more grants of the same seal and dates to phones 13900000000 to 13900000099,
        // which makes 101 in all.
        for (int i = 0; i < 100; i++) {
            post("mseal/sealAuth", "passCode", SPUtils.getString("passCode", ""), "seal.id", grant.getString("sealId"),
                    "toUser.phoneNumber", String.valueOf(13900000000L + i), "authStart", grant.getString("authStart"), "authEnd", grant.getString("authEnd"));
        }
        // A new screen loads the grants afresh, and its first load must show 101 adapter items.
        Activity pages = open(SignatureManageActivity.class, new Intent().putExtra("scan", "0"));
        pages.findViewById(R.id.tv_signature_manage_right).performClick();
        Start.until(() -> pages.findViewById(R.id.rv_seal_authorize) != null);
        RecyclerView all = pages.findViewById(R.id.rv_seal_authorize);
        Start.until(() -> all.getAdapter() != null && all.getAdapter().getItemCount() == 101);
        // Scrolls 10 px at a time while the list can still move down, with at most 2000 steps, so
        // that the end of the list is reached.
        for (int i = 0; i < 2000 && all.canScrollVertically(1); i++) {
            all.scrollBy(0, 10);
        }
        // Advances the main looper's clock by two seconds so that delayed loading work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Exactly 102 items means the second page was appended once, neither missing nor doubled.
        Start.until(() -> all.getAdapter().getItemCount() == 102);

        // the person it was granted to, on this device: the authorised seal on their tab
        post("codes", "phoneNumber", person);
        // Registers the grantee's phone and logs them in on this device, which replaces the
        // company's stored session.
        post("regUser", "phoneNumber", person, "verifyCode", Backend.code(person), "userPwd", "pass-2");
        SealModuleJobsTest.login(person, "pass-2", "0");
        Activity theirs = open(SignatureManageActivity.class, new Intent().putExtra("scan", "0"));
        theirs.findViewById(R.id.tv_signature_manage_right).performClick();
        Start.until(() -> theirs.findViewById(R.id.lv_be_authorized_seal) != null);
        ListView authorised = theirs.findViewById(R.id.lv_be_authorized_seal);
        Start.until(() -> authorised.getAdapter() != null && authorised.getAdapter().getCount() == 1);
        Start.show(theirs);
        // The seal granted to the person appears in their authorised list, and its name ends with
        // the seal suffix the assertion checks.
        assertTrue(((TextView) authorised.getAdapter().getView(0, null, authorised).findViewById(R.id.tv_item_be_authorized_seal_name)).getText().toString().endsWith("用章"));
    }

    /**
     * Two management screens at once (the main tab's and the one the seal screen opens):
     * each switches its own tabs and leaves the other's alone.
     */
    @Test
    public void twoManagementScreens_eachSwitchesItsOwnTabs() throws Exception {
        // This company is given a certificate, unlike the one in the grant test.
        loggedIn("两屏公司", true, false);
        // Two separate instances of the same screen, both opened with scan "0".
        Activity first = open(SignatureManageActivity.class, new Intent().putExtra("scan", "0"));
        Activity second = open(SignatureManageActivity.class, new Intent().putExtra("scan", "0"));
        // Only the first screen is switched to the grants tab.
        first.findViewById(R.id.tv_signature_manage_right).performClick();
        Start.show(first);
        Start.show(second);
        // The first screen shows grants and hides its seal list, while the second still shows its
        // seal list.
        assertTrue(((View) first.findViewById(R.id.rv_seal_authorize).getParent()).isShown());
        assertFalse(((View) first.findViewById(R.id.lv_seal_manage_manage).getParent()).isShown());
        assertTrue(((View) second.findViewById(R.id.lv_seal_manage_manage).getParent()).isShown());
    }

    /**
     * A company crops a picture into a seal (first-use guide shown, crop, upload:
     * the server makes the seal picture), confirms the processed seal: it is made on the seal
     * server and saved to the company's seals.
     */
    @Test
    public void cropIntoSeal_confirmSeal() throws Exception {
        // The photo is written to external storage, and the crop screen receives it as a file Uri.
        loggedIn("印模公司", true, false);
        File picture = new File(Environment.getExternalStorageDirectory(), "photo.png");
        Files.write(picture.toPath(), Seal.picture());
        Activity crop = open(SealCropActivity.class, new Intent().putExtra("imgUri", Uri.fromFile(picture)));
        View guide = crop.getWindow().getDecorView();
        // Three guide pages in order: next, next, then "known", which closes the guide.
        for (int button : new int[] {R.id.ms_guide0_next, R.id.ms_guide1_next, R.id.ms_guide2_known}) {
            ((View) guide.findViewById(button).getParent()).clearAnimation(); // the page has faded in
            // Saves a screenshot of each guide page before its button is pressed.
            Start.show(crop);
            guide.findViewById(button).performClick();
        }
        // After the last page the guide's views are gone from the window.
        assertNull(guide.findViewById(R.id.ms_guide2_known));
        // Cropping opens a confirmation dialog; its positive button, pressed next, uploads the
        // crop.
        crop.findViewById(R.id.seal_crop_right_tv).performClick();
        Start.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The compare screen shows the seal picture made by the server, and submitting it saves
        // the seal.
        Activity compare = next(crop);
        compare.findViewById(R.id.seal_compare_submit_tv).performClick();
        Start.until(() -> Backend.table("seals").stream().anyMatch(r -> "印模公司".equals(r.getString("certCN"))));
        // The saved seal is named after the company plus the suffix the assertion checks.
        assertTrue(Backend.table("seals").stream().anyMatch(r -> "印模公司的印章".equals(r.getString("sealName"))));
    }

    /**
     * New seal from the management tab's "photo": the camera's picture of a seal
     * impression is turned into a seal picture by the server, confirmed, made and saved.
     */
    @Test
    public void newSealByPhoto() throws Exception {
        loggedIn("拍照公司", true, false);
        // userType 1 with type 1 is the company's photo path: the new-seal screen starts a convert
        // screen, which asks the camera for a picture.
        Activity newSeal = open(NewSealActivity.class, new Intent().putExtra("userType", 1).putExtra("type", 1));
        Activity convert = next(newSeal);
        Intent camera = shadowOf(convert).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Plays the camera: it writes the seal picture to the Uri that the capture intent gave as
        // EXTRA_OUTPUT.
        try (OutputStream out = convert.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Seal.picture());
        }
        // Returns RESULT_OK with an empty intent, since the picture is already at the output Uri.
        shadowOf(convert).receiveResult(camera, Activity.RESULT_OK, new Intent());
        Activity compare = next(convert);
        compare.findViewById(R.id.seal_compare_submit_tv).performClick();
        Start.until(() -> Backend.table("seals").stream().anyMatch(r -> "拍照公司".equals(r.getString("certCN"))));
    }

    /** A person writes a signature on the pad; the seal server makes it and it is saved. */
    @Test
    public void newSignatureByHand() throws Exception {
        loggedIn("手写人", false, false);
        // userType 0 with type 0 opens the handwriting pad, which is started for a result.
        Activity newSeal = open(NewSealActivity.class, new Intent().putExtra("userType", 0).putExtra("type", 0));
        Intent intent = shadowOf(newSeal).getNextStartedActivityForResult().intent;
        com.pelverix.pdf.reader.ui.CreateSealActivity pad = Robolectric.buildActivity(com.pelverix.pdf.reader.ui.CreateSealActivity.class, intent)
                .setup().visible().get();
        View sheet = pad.findViewById(com.pelverix.pdf.reader.R.id.signature_pad);
        Start.until(() -> sheet.getWidth() > 0);
        long t = android.os.SystemClock.uptimeMillis();
        // One down, move and up sequence draws a single stroke across the pad.
        sheet.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 30, 50, 0));
        sheet.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 5, android.view.MotionEvent.ACTION_MOVE, 150, 80, 0));
        sheet.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_UP, 260, 40, 0));
        View bar = pad.getSupportActionBar().getCustomView();
        ((EditText) bar.findViewById(com.pelverix.pdf.reader.R.id.et_sign_name)).setText("我的签名");
        // The build button makes the seal from the stroke and the name, and then finishes the pad.
        bar.findViewById(com.pelverix.pdf.reader.R.id.iv_sign_build).performClick();
        Start.until(pad::isFinishing);
        // Passes the pad's result back to the new-seal screen, which then sends the signature to
        // the seal server.
        shadowOf(newSeal).receiveResult(intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        Start.until(() -> Backend.table("seals").stream().anyMatch(r -> "手写人".equals(r.getString("certCN"))));
    }

    /** A transparent seal picture picked from the album is made into the company's seal. */
    @Test
    public void newSealFromAlbum() throws Exception {
        loggedIn("相册公司", true, false);
        // The picture sits in the app's files, and the Album provider reports its path.
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "album/seal.png");
        png.getParentFile().mkdirs();
        Files.write(png.toPath(), Seal.picture());
        Album.path = png.getPath();
        Robolectric.setupContentProvider(Album.class, "media");
        Activity newSeal = open(NewSealActivity.class, new Intent().putExtra("userType", 1).putExtra("type", 0));
        // userType 1 with type 0 is the album path, whose screen starts an ACTION_PICK.
        Intent pick = shadowOf(newSeal).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns a picked row's Uri, which Album resolves to the file written above.
        shadowOf(newSeal).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Start.until(() -> Backend.table("seals").stream().anyMatch(r -> "相册公司".equals(r.getString("certCN"))));
    }

    /** The album app's side of a pick: the picked row's path column, as the media store has it. */
    public static class Album extends android.content.ContentProvider {
        /**
         * The file path that every query returns.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor uses the caller's columns and adds one row holding a single value, so it
            // fits only a one-column projection.
            android.database.MatrixCursor rows = new android.database.MatrixCursor(projection);
            rows.addRow(new Object[] { path });
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            // Reports PNG for any Uri.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            // The provider is read-only: inserts return null, and deletes and updates change
            // nothing.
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

    static Activity open(Class<? extends Activity> screen, Intent intent) throws Exception {
        // setClass targets the intent at the given screen; setup() runs create, start and resume
        // before the screenshot is saved.
        Activity a = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
        Start.show(a);
        return a;
    }
}
