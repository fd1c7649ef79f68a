/*
 * Runs the fingerprint and ID-card facade against simulated hardware and checks each job a caller
 * relies on. The steps depend on each other: power switch files are prepared first, then the
 * sensor is read, templates are built and matched, and the module library and local user database
 * are exercised. The ID card is read next, and powering down comes last. Every stage reuses state
 * from an earlier one: the captured image in `G_binImage`, the template in `mine` and the switch
 * files in `sys`.
 */
package com.quasadex.pdf.fingerprint;

import static com.pelverix.pdf.reader.ui.PDFViewJobsTest.print;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import android_serialport_api.sample.IDCard;

import com.BRMicro.NETLH_E;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The ZAZ device facade as ZAZFingerprintHelper makes it (reader type 4 with the card reader), its power switches in a folder of its own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZAZJobsTest {
    /**
     * Reads a whole switch file as text. Because the files start empty, the content is exactly the
     * last value the facade wrote, such as "1" or "0".
     */
    static String sw(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    @Test
    public void fingerprintCardAndUserDatabase() throws Exception {
        // The four switch files are created empty and `zhwpower.dir` is set before the facade is
        // built, because the constructor already writes the finger switch, as the next assertion
        // checks.
        File sys = Files.createTempDirectory("zhwpower").toFile();
        for (String n : new String[] { "zhw_power_card", "zhw_power_finger", "zhw_uart_contl", "zhw_hubrest" })
            new File(sys, n).createNewFile();
        System.setProperty("zhwpower.dir", sys.getPath());
        ZAZAPIW zaz = new ZAZAPIW(Robolectric.setupActivity(Activity.class), 4, 1);
        assertEquals("1", sw(sys, "zhw_power_finger"));
        assertTrue(zaz.Init_Fp());
        assertEquals("ID-SFZI", zaz.ZAZ_Version());

        // each look at the sensor takes the next press
        assertFalse(zaz.IsFingerPress());
        // Each sensor look takes one queued press, so this press is used up by `IsFingerPress`,
        // and a second press is queued for the image upload.
        NETLH_E.press(print(6, 0));
        assertTrue(zaz.IsFingerPress());
        NETLH_E.press(print(6, 0));
        // 92160 is 256 × 360 at one byte per pixel, the same size that `CreateTemplate` is given
        // below and that the bitmap height of 360 reflects.
        assertEquals(1, zaz.UpFpimage(zaz.G_binImage = new byte[92160], zaz.G_nWidth, zaz.G_nHeight));
        Bitmap[] bmp = new Bitmap[1];
        zaz.showimg(zaz.G_binImage, zaz.G_nWidth, zaz.G_nHeight, bmp);
        assertEquals(360, bmp[0].getHeight());
        assertEquals(100, zaz.ImageQuality(zaz.G_binImage, zaz.G_nWidth, zaz.G_nHeight));
        // An all-blank buffer of the same size scores 0, so the 100 above comes from the pressed
        // image.
        assertEquals(0, zaz.ImageQuality(new byte[92160], zaz.G_nWidth, zaz.G_nHeight));
        byte[] mine = new byte[1024], other = new byte[1024];
        assertEquals(1, zaz.CreateTemplate(zaz.G_binImage, 256, 360, mine));
        assertEquals(1, zaz.CreateTemplate(print(9, 3), 256, 360, other));
        int[] score = new int[1];
        // Matching a template against its own copy returns 100, and a template from a different
        // print returns 0.
        assertEquals(100, zaz.Match(mine, mine.clone(), score));
        assertTrue(score[0] > 0); // the module's similarity comes back
        assertEquals(0, zaz.Match(mine, other, score));
        // `ImgMatch` compares a raw image against a stored template, so the captured image matches
        // `mine` and another print does not.
        assertEquals(1, zaz.ImgMatch(zaz.G_binImage, mine, score));
        assertEquals(0, zaz.ImgMatch(print(9, 3), mine, score));

        // the module's library: stored under an ID, found by search, counted, deleted
        int[] id = new int[1], valid = { 7 };
        // The library ID is taken from `valid[0]`, here 7, and `Search` later writes the ID it
        // finds into `id[0]`.
        assertEquals(1, zaz.SaveFP(mine, mine, null, new int[1], valid));
        assertEquals(1, zaz.Search(mine, null, null, new int[1], id));
        assertEquals(7, id[0]);
        assertEquals(0, zaz.Search(other, null, null, new int[1], id));
        int[] count = new int[1], enrolled = new int[1], empty = new int[1];
        // After one save the enrolled count read back is 1.
        assertEquals(1, zaz.GetFBdata(new byte[250], count, enrolled, empty));
        assertEquals(1, enrolled[0]);
        assertEquals(1, zaz.DelFp(7));
        // A second delete of ID 7 returns 0 because nothing is stored there any more.
        assertEquals(0, zaz.DelFp(7));

        // the local user database
        assertEquals(1, zaz.DB_Add_user(ZAZFingerprintHelper.byte2Hex(mine), "右手食指", "20300101", "20100101", "某市公安局",
                "110101199001011234", "北京市", "19900101", "汉", "男", "张三"));
        IDCard who = new IDCard();
        who.name = "张三";
        zaz.DB_Get_User(who);
        assertEquals("110101199001011234", who.idcardno);
        assertTrue(zaz.DB_Dll_User("张三"));
        assertFalse(zaz.DB_Find_User("张三"));

        // the ID card on the reader
        IDCard card = new IDCard();
        card.name = "李四";
        card.phyid = "0123456789ABCDEF";
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        // A 102 × 126 JPEG becomes the card photo, and `getPhotoBmp` decodes it back to width 102.
        Bitmap.createBitmap(102, 126, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        card.photo = jpg.toByteArray();
        assertTrue(zaz.InitIDCardDevice(null));
        assertEquals("1", sw(sys, "zhw_power_card"));
        // No card is present until `IDCard.Reader.place` puts one on the simulated reader.
        assertFalse(zaz.FindIDCard());
        IDCard.Reader.place(card);
        assertTrue(zaz.FindIDCard());
        assertEquals("李四", zaz.ReadCard().name);
        assertEquals(102, zaz.getPhotoBmp().getWidth());
        assertEquals("0123456789ABCDEF", zaz.Read_SFZ_PHYIDNumber());

        // Uninitialising each device writes "0" to its own switch file.
        assertTrue(zaz.UnInit_Fp());
        assertEquals("0", sw(sys, "zhw_power_finger"));
        assertTrue(zaz.CloseIDCardDevice(null));
        assertEquals("0", sw(sys, "zhw_power_card"));
    }
}
