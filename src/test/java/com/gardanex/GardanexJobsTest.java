/*
 * Tests the cloud OCR helpers and the new-seal screen's handwriting check against an HTTP server
 * started on a free local port. The server's base address reaches the code through a system
 * property. card builds a synthetic photo carrying the card text as a QR code; the OCR test
 * resizes it with PicConvert and sends it through the ID-card and general-text calls, reading JSON
 * answers with a code and a result. The seal test draws timed strokes on CreateSealActivity's
 * SignaturePad and waits, by reflection, for the activity's recognition result. It then checks
 * that the build button refuses a mismatching name and accepts a matching one.
 */
package com.gardanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.gardanex.ocrapi.GeneralTextLanguage;
import com.gardanex.ocrapi.IDCardLanguage;
import com.gardanex.utils.PicConvert;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelverix.pdf.reader.AppContext;
import com.pelverix.pdf.reader.R;
import com.pelverix.pdf.reader.ui.CreateSealActivity;
import com.pelverix.pdf.reader.ui.SignaturePad;

import org.json.JSONObject;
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

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import javax.imageio.ImageIO;

import stubs.server.Main;

/** The cloud OCR calls and PicConvert; the handwriting check of a new seal. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GardanexJobsTest {
    /**
     * Six label and value lines; the tests compare single fields and the whole text against them.
     */
    private static final String CARD = "姓名 张三\n性别 男\n民族 汉\n出生 19900307\n住址 北京市东城区一号\n公民身份号码 110101199003070011";

    @BeforeClass
    public static void server() throws Exception {
        // Main.start(0) binds a free port and returns it; the property points the OCR client at
        // that server for the whole class.
        System.setProperty("api.gardanex.com", "http://127.0.0.1:" + Main.start(0));
    }

    @AfterClass
    public static void stop() {
        Main.stop();
        // Cleared so later test classes in the same JVM do not reach the stopped server through
        // it.
        System.clearProperty("api.gardanex.com");
    }

    /** A card photo: white, with the card's lines in a QR code at the right (the stand-in OCR reads that). */
    static File card(int w, int h) throws Exception {
        // The QR side is half the photo height, and the character set hint keeps the Chinese text
        // intact in the code.
        BitMatrix qr = new QRCodeWriter().encode(CARD, BarcodeFormat.QR_CODE, h / 2, h / 2, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        // Dark modules are painted black with their top left at (w - h/2 - 20, 20); for a 960x640
        // photo the 320-pixel code spans x 620 to 939 and y 20 to 339.
        for (int y = 0; y < qr.getHeight(); y++)
            for (int x = 0; x < qr.getWidth(); x++)
                if (qr.get(x, y))
                    img.setRGB(w - h / 2 - 20 + x, 20 + y, 0);
        g.dispose();
        // Named by width, so the 1920, 960 and 1280 photos do not overwrite each other.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card" + w + ".jpg");
        ImageIO.write(img, "jpg", f);
        return f;
    }

    @Test
    public void cloudOcrReadsTheCardPhoto() throws Exception {
        // a big photo and one of exactly the standard size, each brought to size, then read
        for (int w : new int[] { 1920, 960 }) {
            // A 1920x1280 photo is scaled down and a 960x640 one kept as is; both come out 960
            // wide.
            Bitmap photo = PicConvert.convertSize(BitmapFactory.decodeFile(card(w, w * 2 / 3).getPath()));
            assertEquals(960, photo.getWidth());
            // The answer is a JSON string; code "0" is expected for a readable card and "2" for a
            // blank one below.
            JSONObject ans = new JSONObject(IDCardLanguage.idCardDiscern(photo, "key", ""));
            assertEquals("0", ans.getString("code"));
            assertEquals("张三", ans.getJSONObject("result").getString("姓名"));
            assertEquals("110101199003070011", ans.getJSONObject("result").getString("公民身份号码"));
        }
        // This call takes "1" and a file path rather than a Bitmap, and its result is the full
        // decoded text.
        JSONObject text = new JSONObject(GeneralTextLanguage.GeneralTextDiscern("1", card(1280, 800).getPath(), "key", ""));
        assertEquals(CARD, text.getString("result"));
        // a picture with no text
        Bitmap blank = Bitmap.createBitmap(960, 640, Bitmap.Config.ARGB_8888);
        // A fresh transparent bitmap has no code to read, and the crop call answers with code "2".
        assertEquals("2", new JSONObject(IDCardLanguage.idCardCropDiscern(blank, "key", "")).getString("code"));
    }

    private static void stroke(SignaturePad pad, int x0, int y0, int x1, int y1) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Ten evenly spaced moves with integer division; for a stroke from (140,50) to (40,150),
        // move i lands at (140 - 10i, 50 + 10i).
        for (int i = 1; i <= 10; i++)
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, x1, y1, 0));
        SystemClock.sleep(0);
        try {
            Thread.sleep(150); // the pad tells strokes apart by the time between them
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes a first character (its stroke from x0,y0 to x1,y1) and 丨 after it; waits for the recognition. */
    private static void write(CreateSealActivity a, SignaturePad pad, int x0, int y0, int x1, int y1) throws Exception {
        stroke(pad, x0, y0, x1, y1);
        // The second character's stroke, a vertical at x=200 from y=50 to 150, is the same in both
        // writes.
        stroke(pad, 200, 50, 200, 150);
        // Vresult is private, so it is read by reflection; its first StringBuffer stays empty
        // until recognition writes into it.
        Field f = CreateSealActivity.class.getDeclaredField("Vresult");
        f.setAccessible(true);
        long end = System.currentTimeMillis() + 20_000;
        // Polls every 50 ms for up to 20 seconds, idling the main looper each round so recognition
        // callbacks posted there can run.
        while (((StringBuffer[]) f.get(a))[0].length() == 0) {
            assertTrue("no recognition", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void newSealHandwritingIsCheckedAgainstTheName() throws Exception {
        // isVerify "1" asks for the handwriting to be checked against verifyName, a
        // horizontal-stroke character followed by a vertical one; certificate and seal name are
        // empty and the dates zero.
        JSONObject json = new JSONObject().put("verifyName", "一丨").put("isVerify", "1").put("certB64", "").put("sealName", "")
                .put("userType", 1).put("userName", "张三").put("sealOwner", "张三").put("sealStart", 0L).put("sealExprie", 0L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateSealActivity.class).putExtra("json", json.toString());
        CreateSealActivity a = Robolectric.buildActivity(CreateSealActivity.class, intent).setup().get();
        try {
            SignaturePad pad = (SignaturePad) a.findViewById(R.id.signature_pad);
            View bar = a.getSupportActionBar().getCustomView();
            ((EditText) bar.findViewById(R.id.et_sign_name)).setText("张三");
            // 丿丨 for 一丨: refused, the pad cleared
            write(a, pad, 140, 50, 40, 150);
            // The build button compares the recognised text with verifyName.
            bar.findViewById(R.id.iv_sign_build).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // A mismatch shows this toast and clears the pad, so the next write starts on an empty
            // pad.
            assertEquals("签名与实际不符，请重新书写", ShadowToast.getTextOfLatestToast());
            assertTrue(pad.isEmpty());
            // the name as written: the seal goes on to be made
            ShadowToast.reset();
            // A left-to-right horizontal stroke at y=100 from x=40 to 140 is expected to read as
            // the first character of verifyName.
            write(a, pad, 40, 100, 140, 100);
            bar.findViewById(R.id.iv_sign_build).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Only the missing mismatch toast and a non-empty pad are checked here.
            assertNotEquals("签名与实际不符，请重新书写", ShadowToast.getTextOfLatestToast());
            assertFalse(pad.isEmpty());
        } finally {
            // Back is pressed in every outcome, so the activity is closed before the next test.
            a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
    }
}
