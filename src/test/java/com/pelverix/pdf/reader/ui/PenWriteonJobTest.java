/*
 * Runs one pen stroke through the PDF viewer on a non-phone device and checks that it ends up
 * signed in the saved PDF. The server, login, sample PDF and activity helpers all come from
 * PDFViewJobsTest. The static PDFApplication.isPhone flag is switched off only while the test
 * runs. The test finds the pad among the PDFView's children and feeds it stylus events. It then
 * clicks the write button and the confirm button, in that order, and reads the seal annotation
 * back from the file with MuPDFCore.
 */
package com.pelverix.pdf.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.artifex.mupdf.MuPDFCore;
import com.pelverix.pdf.reader.AppContext;
import com.pelverix.pdf.reader.R;
import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.PDFView;
import com.quasadex.pdf.seal.written.views.SignaturePadP;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.ShadowSignaturePadP;

/** On a pen device the viewer lays the e-ink pad over the page; what the pen writes there is signed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class, shadows = ShadowSignaturePadP.class,
        instrumentedPackages = "com.quasadex.pdf.seal.written.views")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PenWriteonJobTest {
    /**
     * Starts the same server PDFViewJobsTest uses once for the class, and stops it after the last
     * test.
     */
    @BeforeClass
    public static void server() throws Exception {
        PDFViewJobsTest.server();
    }

    @AfterClass
    public static void stop() {
        PDFViewJobsTest.stop();
    }

    /**
     * Searches only the direct children of the view and returns the first SignaturePadP, or null
     * until the viewer has added one.
     */
    private static SignaturePadP pad(PDFView view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof SignaturePadP) {
                return (SignaturePadP) child;
            }
        }
        return null;
    }

    @Test
    public void penWritesOnTheViewerAndSigns() throws Exception {
        PDFViewJobsTest base = new PDFViewJobsTest();
        base.setUp();
        PDFViewJobsTest.loggedIn();
        File file = base.pdf("pen.pdf", 1, false, false);
        PDFApplication.isPhone = false; // as the application marks the pen devices' models
        // The finally block sets the static flag back to true so later tests in the same JVM see a
        // phone again.
        try {
            writeAndSign(file);
        } finally {
            PDFApplication.isPhone = true;
        }
    }

    private void writeAndSign(File file) throws Exception {
        PDFViewActivity a = PDFViewJobsTest.open(file).get();
        PDFView view = PDFViewJobsTest.view(a);
        // Waits until the pad is attached and has a non-zero width, so the coordinates below land
        // on a laid-out view.
        PDFViewJobsTest.await(() -> pad(view) != null && pad(view).getWidth() > 0);
        SignaturePadP pad = pad(view);

        MotionEvent.PointerProperties pen = new MotionEvent.PointerProperties();
        pen.toolType = MotionEvent.TOOL_TYPE_STYLUS;
        float[][] points = { { 60, 80 }, { 120, 110 }, { 180, 90 }, { 180, 90 } };
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
            c.x = points[i][0];
            c.y = points[i][1];
            c.pressure = 1;
            // Index 0 is DOWN, index 3 is UP, and indexes 1 and 2 are MOVE. The last point repeats
            // the third, so the pen lifts where the last move ended. Event times step by 1 ms from
            // t.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, 1, new MotionEvent.PointerProperties[] { pen },
                    new MotionEvent.PointerCoords[] { c }, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The whole DOWN…UP sequence counts as one stroke on the pad.
        assertEquals(1, pad.getData().length);

        a.findViewById(R.id.btn_pdf_write).performClick();
        // Idling the main looper runs the work the click posted; after that the pad's stroke data
        // is empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pad.getData().length);
        a.findViewById(R.id.btn_pdf_sign_ok).performClick();
        PDFViewJobsTest.awaitToast("签章成功");
        // The confirm click signs the file, and the toast is awaited before the file is reopened.
        // The first seal annotation on page 0 must carry auth type 1.
        assertEquals(1, new MuPDFCore(file.getPath()).loadSealAnnot(0)[0].mAuthType);
    }
}
