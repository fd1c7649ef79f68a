/*
 * Drives the PDF viewer activity end to end under Robolectric: each test writes PDFs with PDFBox
 * into the app's files directory, opens them in PDFViewActivity through an intent, then works it
 * by clicks, touch events and dialogs. Results are checked through page labels, toasts,
 * broadcasts, the server's log and the seal annotations read back from the saved file. Class setup
 * starts the local seal server and issues an RSA certificate and a seal for it. Per-test setup
 * points the app's settings at that server and imports the certificate into a soft keystore. The
 * await helper is the one wait loop the tests use while background loading and signing run.
 */
package com.pelverix.pdf.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.BRMicro.NETLH_E;
import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.MuPDFPageView;
import com.artifex.mupdf.MuPDFReaderView;
import com.artifex.mupdf.PageView;
import com.pelverix.pdf.reader.AppContext;
import com.pelverix.pdf.reader.R;
import com.pelverix.pdf.reader.interf.ISealResultListener;
import com.pelverix.pdf.reader.util.GetSealResult;
import com.quasadex.base.ConfigManager;
import com.quasadex.pdf.seal.IPDFConfig;
import com.quasadex.pdf.seal.IPDFSignature;
import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.PDFManagerInterface;
import com.quasadex.pdf.seal.PDFView;
import com.quasadex.pdf.seal.verify.PDFSealVerifier;
import com.quasadex.pdf.seal.written.views.SignaturePad;
import com.quasadex.seseal.verify.signature.SignatureVerifyFactory;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.ProviderManager.FileDevicePosition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org3.bouncycastle.util.encoders.Base64;

import stubs.server.Ca;
import stubs.server.Main;
import stubs.server.Seal;

/** The PDF viewer's jobs, from PDFViewActivity as the app starts it, on PDFs made here, against the stand-in seal server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PDFViewJobsTest {
    /**
     * One day in milliseconds; the seal made in server() is valid from a day before to a day after
     * the class starts.
     */
    static final long DAY = 24L * 3600 * 1000;
    /**
     * The one PIN used for the PKCS12 export, the file device, the certificate login and the
     * public-device password.
     */
    static final String PIN = "123456";
    /**
     * Filled by server() with the port the server reports; setUp writes it into the settings and
     * the external-digest test verifies against it.
     */
    static String net;
    static KeyPair keys;
    static X509Certificate user;

    Context ctx;

    /**
     * The BouncyCastle providers that the code registers by name ("BC2", "BC3") are the JVM's, while
     * each Robolectric sandbox loads its own copy of their classes: this test's sandbox registers its
     * own, and the other sandboxes' are put back after it.
     */
    static final java.security.Provider[] others = new java.security.Provider[2];

    /**
     * With in=true it saves whatever provider objects are registered under each name, then removes
     * them; with in=false it removes the ones registered during this class and re-adds the saved
     * ones. Slot i of others always pairs with names[i], so the true call must come before the
     * false one or nothing is restored.
     */
    public static void swapProviders(boolean in) {
        String[] names = { "BC2", "BC3" };
        for (int i = 0; i < names.length; i++) {
            if (in)
                others[i] = java.security.Security.getProvider(names[i]);
            java.security.Security.removeProvider(names[i]);
            if (!in && others[i] != null)
                java.security.Security.addProvider(others[i]);
        }
    }

    /**
     * Providers are swapped first, before any code in this class can register or look them up.
     */
    @BeforeClass
    public static void server() throws Exception {
        swapProviders(true);
        // The service URL is built from the port Main.start returns, so the tests use whatever
        // port the server got.
        net = "http://127.0.0.1:" + Main.start(0) + "/WYSealService/interface";
        keys = Main.ca().rsaKeyPair();
        // CN and GIVENNAME carry the same name, which publicDevice() uses as the certificate's
        // unique name and setUp uses to name the keystore file.
        user = Main.ca().issue(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()),
                new X500Name("CN=张三,GIVENNAME=张三,OU=测试部,O=示例公司,C=CN"), Ca.SIGN_USAGE);
        long now = System.currentTimeMillis();
        // The seal is bound to the issued certificate and, with the window of now plus or minus
        // DAY, stays valid for the whole test run.
        Main.seal().makeSeal(user, "合同专用章", "示例公司", "张三", 1, now - DAY, now + DAY, Seal.picture(), 0);
    }

    @AfterClass
    public static void stop() {
        // The server is stopped before the providers are put back, the reverse of server().
        Main.stop();
        swapProviders(false);
    }

    /** The start's settings (the stand-in server, edition 2) and the user's soft keystore holding the certificate. */
    @Before
    public void setUp() throws Exception {
        // Each test gets the application of its own sandbox.
        ctx = RuntimeEnvironment.getApplication();
        // the application's own start (certificates and seals loaded in the background) ends first
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(e -> e.getClassName().startsWith(PDFApplication.class.getName() + "$"))));
        // a fresh install: the settings saved over the shipped ones as the app saves them
        ctx.deleteFile("sealConfig.property");
        // ConfigManager is created after the delete, so it starts from the shipped settings and
        // the values below are saved over them.
        ConfigManager settings = new ConfigManager(ctx);
        settings.setLocalKeyValue(ConfigManager.BASE_SEAL_EDITION, "2");
        settings.setLocalKeyValue(ConfigManager.SEAL_SERVER_NET_URL, net);
        // One chain certificate, the CA's in Base64, lets local verification trust certificates
        // the server's CA issued.
        settings.setLocalKeyValue("cert.localverify.chaincount", "1");
        settings.setLocalKeyValue("cert.localverify.chaincount.1", Base64.toBase64String(Main.ca().caCert(false).getEncoded()));
        com.quasadex.seseal.Config.mContext = ctx;
        // The config factory is reset so the next getConfig rereads the settings just written.
        IPDFConfig.Factory.reset();
        ProviderManager manager = PDFApplication.getCertProviderManager();
        java.security.Security.addProvider(new org2.bouncycastle.jce.provider.BouncyCastleProvider()); // as DeviceFile registers it
        // The PKCS12 is built through the "BC2" provider just registered; it holds the private key
        // under alias "k" with the user certificate as its chain, and is stored under the PIN.
        KeyStore p12 = KeyStore.getInstance("PKCS12", "BC2");
        p12.load(null, null);
        p12.setKeyEntry("k", keys.getPrivate(), PIN.toCharArray(), new X509Certificate[] { user });
        ByteArrayOutputStream pfx = new ByteArrayOutputStream();
        p12.store(pfx, PIN.toCharArray());
        // The file device is created only when its BKS file is not already in the files directory.
        if (!new File(ctx.getFilesDir(), "tellafen/张三.bks").exists())
            manager.createFileDeviceWithPKCS12("张三", FileType.BKS, pfx.toByteArray(), PIN, FileDevicePosition.Memory);
        // The seal provider manager is reset after the device exists so it is rebuilt with the new
        // device.
        PDFApplication.resetSealProviderManager();
    }

    /**
     * Each round first idles the main looper so posted callbacks and toasts run, then fails with
     * the latest toast as message once 30 seconds have passed, then sleeps 20 ms of real time so
     * background threads can move on. An interrupt during the sleep is turned into an
     * AssertionError.
     */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Every page is A4 with "Page n" (1-based) in 24-point Helvetica at (72, 700); the file in the
     * files directory is overwritten on each call.
     */
    File pdf(String name, int pages, boolean outline, boolean password) throws Exception {
        File file = new File(ctx.getFilesDir(), name);
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 24);
                    cs.newLineAtOffset(72, 700);
                    cs.showText("Page " + (i + 1));
                    cs.endText();
                }
            }
            if (outline) {
                PDDocumentOutline root = new PDDocumentOutline();
                // The outline needs at least three pages, since its child item points to page
                // index 2. Chapter 1 points to index 0, and its child Section 1.1 is nested under
                // it.
                PDOutlineItem chapter = item("Chapter 1", doc.getPage(0));
                chapter.addLast(item("Section 1.1", doc.getPage(2)));
                root.addLast(chapter);
                doc.getDocumentCatalog().setDocumentOutline(root);
            }
            // Protecting with owner and user passwords means the file cannot be opened without a
            // password.
            if (password)
                doc.protect(new StandardProtectionPolicy("owner", "user", new AccessPermission()));
            doc.save(file);
        }
        return file;
    }

    static PDOutlineItem item(String title, PDPage page) {
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        item.setDestination(page);
        return item;
    }

    /** As MainActivity.signPdf starts it: the viewer's settings as the extra "json". */
    static ActivityController<PDFViewActivity> open(File file) throws Exception {
        // The page and ReadOnly values are passed as strings "0"; setup() takes the activity
        // through create, start, resume and visible before returning.
        JSONObject json = new JSONObject().put("mFilePath", file.getPath()).put("page", "0").put("ReadOnly", "0");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDFViewActivity.class).putExtra("json", json.toString());
        return Robolectric.buildActivity(PDFViewActivity.class, intent).setup();
    }

    static PDFView view(PDFViewActivity a) {
        return (PDFView) a.findViewById(R.id.pdf_view);
    }

    /**
     * The label reads "current/total" counting from 1, e.g. "1/3" on the first of three pages,
     * while getCurrentPage counts from 0.
     */
    static String page(PDFViewActivity a) {
        return ((android.widget.TextView) a.findViewById(R.id.tv_pdf_page)).getText().toString();
    }

    static AlertDialog dialog(String title) {
        // The title is matched by prefix, and the dialog must still be showing, so an older or
        // dismissed dialog is not taken.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith(title));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void awaitToast(String text) {
        // Matches the latest toast exactly, not any earlier one.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The public-device mode as the settings store it: the certificate's given name and its PIN. */
    static void publicDevice() {
        // These three settings together let signing use the stored PIN for the named certificate.
        IPDFConfig config = PDFApplication.getConfig();
        config.setPublicEquipment(true);
        config.setPublicCertUnique("张三");
        config.setPublicPassword(PIN);
    }

    /** Picks the server's seal for the certificate and confirms it where it was placed. */
    static void signSeal(PDFViewActivity a) {
        // The steps run in order: open the seal picker, pick seal 0, idle so the placed seal is
        // drawn, then confirm. After the success toast it waits for the reload that follows
        // signing.
        a.findViewById(R.id.btn_pdf_seal).performClick();
        com.pelverix.pdf.reader.ReaderJobsTest.pickSeal(0);
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.btn_pdf_sign_ok).performClick();
        awaitToast("签章成功");
        await(() -> view(a).isFileLoadFinished());
    }

    @Test
    public void opensAndPagesThroughPdf() throws Exception {
        File file = pdf("three.pdf", 3, false, false);
        // as the reader's file lists start it: the path as data
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(file.getPath()), ctx, PDFViewActivity.class);
        PDFViewActivity a = Robolectric.buildActivity(PDFViewActivity.class, intent).setup().get();
        // The label is read right after setup, so the first page and the finished load are already
        // in place.
        assertEquals("1/3", page(a));
        assertTrue(view(a).isFileLoadFinished());
        // Three clicks from page 1 give pages 2, 3 and then 3 again, so next does not go past the
        // last page.
        a.findViewById(R.id.btn_pdf_next).performClick();
        a.findViewById(R.id.btn_pdf_next).performClick();
        a.findViewById(R.id.btn_pdf_next).performClick();
        assertEquals("3/3", page(a));
        assertEquals(2, view(a).getCurrentPage());
        a.findViewById(R.id.btn_pdf_pre).performClick();
        assertEquals("2/3", page(a));
        // a fling to the left pages on
        MuPDFReaderView reader = view(a).getmMuPDFReaderView();
        long t = SystemClock.uptimeMillis();
        // The finger moves from x=300 to x=60 in 20 ms, a fast 240-pixel move to the left, which
        // turns page 2 into page 3.
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 300, 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 300, 0));
        assertEquals("3/3", page(a));

        // The file has only a PDF header and junk, so opening it fails with the error toast and
        // the activity finishes.
        Files.write(new File(ctx.getFilesDir(), "broken.pdf").toPath(), "%PDF-1.4\nbroken".getBytes(StandardCharsets.US_ASCII));
        PDFViewActivity broken = open(new File(ctx.getFilesDir(), "broken.pdf")).get();
        assertEquals("打开PDF文档失败， 文档结构可能已经损坏", ShadowToast.getTextOfLatestToast());
        assertTrue(broken.isFinishing());
        // The password-protected file gets its own toast and the activity finishes as well.
        PDFViewActivity locked = open(pdf("locked.pdf", 1, false, true)).get();
        assertEquals("PDF文档已被密码保护, 暂不支持打开文档", ShadowToast.getTextOfLatestToast());
        assertTrue(locked.isFinishing());
    }

    @Test
    public void showsOutlineAndGoesToItsPage() throws Exception {
        PDFViewActivity a = open(pdf("outline.pdf", 3, true, false)).get();
        a.findViewById(R.id.btn_pdf_outline).performClick();
        AlertDialog outline = dialog("目录");
        // The child item shows with two leading spaces under its parent, in outline order.
        assertEquals(Arrays.asList("Chapter 1", "  Section 1.1"), Arrays.asList(shadowOf(outline).getItems()).stream()
                .map(CharSequence::toString).collect(java.util.stream.Collectors.toList()));
        // Item 1 is Section 1.1, so the view moves to page index 2.
        shadowOf(outline).clickOnItem(1);
        assertEquals(2, view(a).getCurrentPage());
    }

    @Test
    public void sealsRsaCertificateWithItsOwnDigest() throws Exception {
        // Public-device mode signs with the stored PIN without a login dialog.
        publicDevice();
        File file = pdf("digestalg.pdf", 1, false, false);
        signSeal(open(file).get());
        // an RSA key signs SHA1WithRSA, so the document's digest is SHA1, whatever algorithm the CA signed the certificate with
        byte[] p7 = new MuPDFCore(file.getPath()).getSealAnnotSignature(0, 0);
        assertEquals("SHA1", new com.quasadex.seseal.pkcs7.parse.PKCS7SignatureParse(p7).getDigestAlgorithm());
    }

    @Test
    public void sealsWithServerSealAndReportsIt() throws Exception {
        // This server setting applies only to this test and is set back to "1" at its end.
        Main.seal().setConfig("base.seal.showTime", "2"); // the app's own time settings
        publicDevice();
        File file = pdf("seal.pdf", 2, false, false);
        PDFViewActivity a = open(file).get();
        signSeal(a);

        // The broadcast is picked by its action; signResult "0", the file's name and the serial of
        // the first seal are the values the signing sends.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.yizhengqian.qianzhang".equals(i.getAction())).findFirst().get();
        assertEquals("0", sent.getStringExtra("signResult"));
        assertEquals("seal.pdf", sent.getStringExtra("pdfName"));
        assertEquals(PDFApplication.getSealList().get(0).getSerialNumber(), sent.getStringExtra("sealSN"));
        assertEquals(1, new PDFManagerInterface(a).getSealCount(file.getPath()));
        // mAuthType 0 marks a seal here; the handwriting tests expect 1 and the text test 2.
        assertEquals(0, new MuPDFCore(file.getPath()).loadSealAnnot(0)[0].mAuthType);
        // the operation log on the seal server
        assertEquals(sent.getStringExtra("sealSN"), Main.seal().logs().get(Main.seal().logs().size() - 1).get("sealSN"));
        Main.seal().setConfig("base.seal.showTime", "1");
    }

    /** The certificate logged in (as the login dialog leaves it), so no dialog comes up. */
    static void loggedIn() throws Exception {
        // Certificates are loaded only when the list is empty; the first one is logged in with the
        // PIN.
        if (PDFApplication.getCertList().isEmpty())
            PDFApplication.loadCerts();
        PDFApplication.getCertList().get(0).login(PIN);
    }

    @Test
    public void signsHandwriting() throws Exception {
        loggedIn();
        File file = pdf("hand.pdf", 1, false, false);
        PDFViewActivity a = open(file).get();
        // what the pad gives when writing is done (the pad's trimming is native code, not on the JVM)
        Bitmap ink = Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888);
        Paint pen = new Paint();
        pen.setColor(Color.BLACK);
        pen.setStrokeWidth(6);
        new Canvas(ink).drawLine(10, 60, 190, 20, pen);
        a.signHandwriting(ink);
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.btn_pdf_sign_ok).performClick();
        awaitToast("签章成功");
        // The annotation written on page 0 is a handwriting one.
        assertEquals(1, new MuPDFCore(file.getPath()).loadSealAnnot(0)[0].mAuthType);
    }

    /** The handwriting pad without its native library, which the JVM has not (the trimming the viewer uses is Java). */
    @Implements(value = SignaturePad.class, isInAndroidSdk = false)
    public static class PadWithoutNative extends org.robolectric.shadows.ShadowView {
        @Implementation
        protected static void __staticInitializer__() {
        }
    }

    /** A print image for the stand-in reader: ridges of the given period and slant over the sensor's 256x360. */
    public static byte[] print(int period, int slant) {
        // One byte per pixel, 256 wide and 360 high: pixel i is in column i%256 and row i/256.
        byte[] img = new byte[256 * 360];
        for (int i = 0; i < img.length; i++)
            img[i] = (byte) (((i % 256 + i / 256 * slant / 4) / period % 2) == 0 ? 40 : 210);
        return img;
    }

    @Test
    @Config(shadows = PadWithoutNative.class)
    public void signsHandwritingWithMatchingPrints() throws Exception {
        loggedIn();
        IPDFConfig config = PDFApplication.getConfig();
        // Fingerprinting is switched on and needs two presses, which must match.
        config.setFingerprint(true);
        config.setFingerprintTimes(2);
        File file = pdf("finger.pdf", 1, false, false);
        PDFViewActivity a = open(file).get();
        a.findViewById(R.id.btn_pdf_write).performClick();
        // The pad belongs to the page view now shown.
        SignaturePad pad = ((MuPDFPageView) view(a).getmMuPDFReaderView().getDisplayedView()).getWritePad();
        // Drawing waits until the pad's isShutUp field reads "2".
        await(() -> "2".equals(pad.isShutUp));
        long t = SystemClock.uptimeMillis();
        // The stroke goes from (100,300) in 20 moves of 10 pixels right and 3 up, 10 ms apart, and
        // ends at (310,240).
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        for (int i = 1; i <= 20; i++)
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100 + i * 10, 300 - i * 3, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 310, 240, 0));
        // a wrong finger the second time: the code's message, nothing signed
        NETLH_E.press(print(6, 0));
        NETLH_E.press(print(9, 3));
        a.findViewById(R.id.btn_pdf_write).performClick();
        awaitToast("指纹录入前后不一致!");
        // the same finger twice: the print is drawn on the signature, which is signed (a noisy print: a 47 KB picture)
        a.findViewById(R.id.btn_pdf_write).performClick();
        byte[] noisy = new byte[256 * 360];
        // A fixed seed gives the same bytes on every run, and pressing the same array twice gives
        // matching prints.
        new java.util.Random(1).nextBytes(noisy);
        NETLH_E.press(noisy);
        NETLH_E.press(noisy);
        a.findViewById(R.id.btn_pdf_write).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sign bar becomes visible only once the signature is ready to confirm.
        await(() -> a.findViewById(R.id.ll_pdf_sign_bar).getVisibility() == android.view.View.VISIBLE);
        Bitmap signed = pad.getTransparentSignatureBitmap();
        int[] px = new int[signed.getWidth() * signed.getHeight()];
        signed.getPixels(px, 0, signed.getWidth(), 0, 0, signed.getWidth(), signed.getHeight());
        // More than 100 pixels that are mostly opaque, strongly red and low in green must be
        // present.
        assertTrue("the print, drawn red", Arrays.stream(px).filter(c -> Color.alpha(c) > 100 && Color.red(c) > 200 && Color.green(c) < 100).count() > 100);
        a.findViewById(R.id.btn_pdf_sign_ok).performClick();
        awaitToast("签章成功");
        assertEquals(1, new MuPDFCore(file.getPath()).loadSealAnnot(0)[0].mAuthType);
    }

    @Test
    public void signsText() throws Exception {
        loggedIn();
        File file = pdf("text.pdf", 1, false, false);
        PDFViewActivity a = open(file).get();
        ((EditText) a.findViewById(R.id.et_pdf_sign_text)).setText("同意");
        a.findViewById(R.id.btn_pdf_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.btn_pdf_sign_ok).performClick();
        awaitToast("签章成功");
        // The annotation written on page 0 is a text one.
        assertEquals(2, new MuPDFCore(file.getPath()).loadSealAnnot(0)[0].mAuthType);
    }

    static List<String> rows(AlertDialog d) {
        // Dialog rows as strings, in the dialog's order.
        return Arrays.asList(shadowOf(d).getItems()).stream().map(CharSequence::toString).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void verifiesSignaturesAndSeesChangeAfterSigning() throws Exception {
        publicDevice();
        File file = pdf("verify.pdf", 1, false, false);
        PDFViewActivity a = open(file).get();
        signSeal(a);
        // The verify dialog is opened only after the verifier lists exactly one signature.
        await(() -> PDFSealVerifier.getInstance(a).getSignatureSortList().size() == 1);
        a.findViewById(R.id.btn_pdf_verify).performClick();
        AlertDialog all = dialog("签章验证");
        assertEquals(Arrays.asList("1. 合同专用章：签名验证通过"), rows(all));
        // Tapping row 0 opens that signature's detail dialog, whose title repeats the row's text.
        shadowOf(all).clickOnItem(0);
        AlertDialog one = dialog("合同专用章：签名验证通过");
        assertTrue(shadowOf(one).getMessage().toString().contains("签章人：张三"));

        // a change appended after signing
        try (PDDocument doc = PDDocument.load(file)) {
            doc.getDocumentInformation().setTitle("changed");
            // Marking the info dictionary as needing an update is what makes saveIncremental write
            // the changed title.
            doc.getDocumentInformation().getCOSObject().setNeedToBeUpdated(true);
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                doc.saveIncremental(out);
            }
        }
        // A new activity on the changed file runs verification again on the changed bytes.
        PDFViewActivity again = open(file).get();
        await(() -> PDFSealVerifier.getInstance(again).getSignatureSortList().size() == 1);
        again.findViewById(R.id.btn_pdf_verify).performClick();
        AlertDialog changed = dialog("签章验证");
        assertEquals(Arrays.asList("1. 合同专用章：文档被追加新的内容"), rows(changed));
    }

    @Test
    public void deletesLastSignatureFromItsMenu() throws Exception {
        publicDevice();
        File file = pdf("delete.pdf", 1, false, false);
        PDFViewActivity a = open(file).get();
        signSeal(a);
        await(() -> PDFSealVerifier.getInstance(a).getSignatureSortList().size() == 1);
        a.findViewById(R.id.btn_pdf_verify).performClick();
        dialog("签章验证").dismiss();

        // a tap on the seal opens its menu, a tap on the menu's delete icon deletes it
        IPDFSignature seal = PDFSealVerifier.getInstance(a).getSignatureSortList().get(0);
        android.graphics.RectF r = ((com.quasadex.pdf.seal.verify.SealSignature) seal).getWidgetRect();
        MuPDFReaderView reader = view(a).getmMuPDFReaderView();
        // The first tap, on the seal's centre, opens its menu; the second, 8 units right of the
        // centre and 18 above the top edge, hits the menu's delete icon.
        tap(reader, r.centerX(), r.centerY());
        tap(reader, r.centerX() + 8, r.top - 18);
        awaitToast("签章已撤销");
        assertEquals(0, new PDFManagerInterface(a).getSealCount(file.getPath()));
        // After deletion the view holds only one child.
        assertEquals(1, view(a).getChildCount()); // the reopened document's layout alone
    }

    /** A tap at a point of the displayed page (page units from its top left). */
    static void tap(MuPDFReaderView reader, float x, float y) {
        // Screen point = PageView's static offset + page unit × PageView's static scale; with
        // scale 2 and left offset 10, x = 50 becomes 110.
        float sx = PageView.templeftoff + x * PageView.scale, sy = PageView.temptopoff + y * PageView.scale;
        long t = SystemClock.uptimeMillis();
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
        // Down and up at the same point 50 ms apart count as a tap and not a move; idling then
        // runs what the tap posted.
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, sx, sy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savesCurrentPageAsImage() throws Exception {
        PDFViewActivity a = open(pdf("print.pdf", 1, false, false)).get();
        File dir = Environment.getExternalStorageDirectory();
        a.findViewById(R.id.btn_pdf_print).performClick();
        Bitmap[] shot = new Bitmap[1];
        // Polls until exactly one PNG in external storage decodes into a bitmap.
        await(() -> (shot[0] = png(dir)) != null);
        // The image is as wide as PageView.width, give or take 1 pixel.
        assertEquals(PageView.width, shot[0].getWidth(), 1);
    }

    /** The image that "print" wrote, once written whole. */
    static Bitmap png(File dir) {
        File[] files = dir.listFiles((d, n) -> n.endsWith(".png"));
        try {
            // No file or more than one gives an empty array instead of a read, and a read error
            // gives null, so await keeps polling.
            byte[] png = files == null || files.length != 1 ? new byte[0] : Files.readAllBytes(files[0].toPath());
            return BitmapFactory.decodeByteArray(png, 0, png.length);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    @Test
    public void signsExternalDigestWithSeal() throws Exception {
        PDFViewActivity a = open(pdf("digest.pdf", 1, false, false)).get();
        // Certificates and seals are loaded directly, so the seal list has the server's seal
        // before the request.
        PDFApplication.loadCerts();
        PDFApplication.loadSeals();
        // A SHA1 digest of a fixed text is what gets signed; the file name is only a label, since
        // no file of that name is read.
        byte[] digest = MessageDigest.getInstance("SHA1").digest("document".getBytes(StandardCharsets.UTF_8));
        JSONObject request = new JSONObject().put("fileName", "合同.pdf").put("digest", digest)
                .put("sealSN", PDFApplication.getSealList().get(0).getSerialNumber());
        JSONObject[] result = new JSONObject[1];
        // The success callback only stores the result, which await then picks up; a failure throws
        // on whatever thread calls the callback.
        new GetSealResult(a).SignResult(request, new ISealResultListener() {
            public void onSealResultSuccess(JSONObject json) {
                result[0] = json;
            }

            public void onSealResultFailed(String message) {
                throw new AssertionError(message);
            }
        });
        await(() -> result[0] != null);
        byte[] pkcs7 = (byte[]) result[0].get("signature");
        // The returned PKCS7 is checked against the same digest by edition 2's verifier at the
        // server URL; 0 means it verified.
        assertEquals(0, SignatureVerifyFactory.getInstance(2, ctx, net).verify(pkcs7, digest).getResult());
    }
}
