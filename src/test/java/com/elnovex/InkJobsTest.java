/*
 * Robolectric tests with native graphics for the ink library: each test builds its part, drives it
 * with synthetic input and checks what comes back. Touch gestures come from the stroke helper,
 * either dispatched through a view or handed straight to an OnTouchListener; the layout helper
 * gives views real bounds. Raw pen input goes through ShadowInputPen.emit. Work posted to the main
 * looper is only seen after a test idles that looper.
 */
package com.elnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elnovex.cache.Cache;
import com.elnovex.cache.Transform;
import com.elnovex.cache.impl.FullCache;
import com.elnovex.epen.StrokesRenderer;
import com.elnovex.epen.scrawl.Scrawl;
import com.elnovex.epen.scrawl.ScrawlDrawable;
import com.elnovex.epen.scrawl.ScrawlView;
import com.elnovex.epen.scrawl.StrokeBoard;
import com.elnovex.penpanel.PenManager;
import com.elnovex.penpanel.PenPanel;
import com.elnovex.util.FunctionManager;
import com.elnovex.utils.latest.AsyncService;
import com.elnovex.utils.latest.Library;
import com.lordetix.input.InputPen;
import com.lordetix.input.PenEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.ShadowInputPen;

/** The ink library: handwriting (ScrawlView), strokes (ScrawlDrawable, StrokeBoard), the pen (PenManager, InputPen), the cache, AsyncService and Library. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowInputPen.class, instrumentedPackages = "com.lordetix.input")
public class InkJobsTest {
    /**
     * Robolectric's application; tests use it as their context, for the files directory and for
     * started-service records.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends one gesture from x,y pairs: the first pair is DOWN, the last UP, the rest MOVE. Event
     * times step by the pair's array index from one start time. With a listener, events go
     * straight to its onTouch; otherwise through the view's own dispatch. A single pair gives only
     * a DOWN.
     */
    private static void stroke(View v, View.OnTouchListener l, float... xy) {
        long t = SystemClock.uptimeMillis();
        // Index of the last pair's x; for example, eight values give last=6, so indices 0, 2, 4
        // and 6 become DOWN, MOVE, MOVE and UP.
        int last = xy.length - 2;
        for (int i = 0; i <= last; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0);
            if (l == null) {
                v.dispatchTouchEvent(e);
            } else {
                l.onTouch(v, e);
            }
        }
    }

    /**
     * Forces an exact size and places the view at the origin, so a view under test has real bounds
     * without a window.
     */
    private static void layout(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    @Test
    public void handwriteSaveLoadExportAndFit() throws Exception {
        ScrawlView view = new ScrawlView(app);
        layout(view, 200, 100);
        view.setColor(Color.BLUE);
        // The last point repeats the one before it, so UP lands where the last MOVE did; the whole
        // gesture counts as one stroke.
        stroke(view, null, 20, 20, 60, 40, 100, 60, 100, 60);
        assertEquals(1, view.size());
        assertTrue(view.isDataChanged());

        File file = File.createTempFile("strokes", ".stk");
        view.save(file.getPath());
        ScrawlView loaded = new ScrawlView(app);
        loaded.load(file.getPath());
        assertEquals(1, loaded.size());
        assertTrue(!loaded.isDataChanged());
        // Loading restores the 200-wide canvas from the layout above, and a freshly loaded board
        // counts as unchanged.
        assertEquals(200, (int) loaded.getCanvasRectF().width());
        try { // a file that is not there keeps the strokes on the board
            loaded.load(file.getPath() + ".missing");
            org.junit.Assert.fail();
        } catch (java.io.FileNotFoundException e) {
            assertEquals(1, loaded.size());
        }

        Bitmap bitmap = loaded.export(true);
        // The stroke spans x 20 to 100 and y 20 to 60. An 82 by 42 export read with a 19 offset
        // means the export is cropped to those bounds plus one pixel on each side. So the point at
        // (60,40) is read at (41,21); OR-ing in full alpha compares colour only.
        assertEquals(82, bitmap.getWidth());
        assertEquals(42, bitmap.getHeight());
        assertEquals(Color.BLUE, bitmap.getPixel(60 - 19, 40 - 19) | 0xFF000000);

        // With content mode flags 2|4, a 50 by 50 layout and one draw, the export must fit within
        // 51 by 51.
        loaded.setContentMode(2 | 4);
        layout(loaded, 50, 50);
        loaded.draw(new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
        Bitmap fitted = loaded.export(true);
        assertTrue(fitted.getWidth() <= 51 && fitted.getHeight() <= 51);
    }

    @Test
    public void drawableAndStrokeBoardCaptureStrokes() {
        View host = new View(app);
        ScrawlDrawable drawable = new ScrawlDrawable(app, true, 3);
        drawable.setSizeChanged(200, 100);
        final int[] events = new int[3];
        // Each callback counts its own calls, so one stroke must give exactly one start and one
        // end and at least one move.
        drawable.setHandwritingEventListener(new Scrawl.HandwritingEventListener() {
            public int onStrokeStart(MotionEvent event) {
                return ++events[0];
            }

            public int onPenMove(MotionEvent event) {
                return ++events[1];
            }

            public int onStrokeEnd(StrokesRenderer stroke) {
                return ++events[2];
            }
        });
        stroke(host, drawable, 10, 10, 30, 30, 50, 50);
        assertEquals(1, drawable.getAllStrokes().length);
        assertEquals(1, events[0]);
        assertEquals(1, events[2]);
        assertTrue(events[1] >= 1);

        StrokeBoard board = new StrokeBoard();
        final List<StrokesRenderer> results = new ArrayList<StrokesRenderer>();
        board.setOnResultListener(new StrokeBoard.OnResultListener() {
            public void onResult(View v, StrokesRenderer renderer) {
                results.add(renderer);
            }
        });
        stroke(host, board, 10, 10, 30, 30, 50, 50);
        assertEquals(1, results.size());
        RectF b = new RectF();
        results.get(0).getOutline().computeBounds(b, false);
        // The outline's bounds match the stroke's extreme points, (10,10) to (50,50).
        assertEquals(new RectF(10, 10, 50, 50), b);
        board.setTracing(true);
        stroke(host, board, 10, 10, 30, 30, 50, 50);
        // With tracing on, the same three-point stroke adds four results instead of one.
        assertEquals(1 + 4, results.size());
    }

    @Test
    public void penColourAndWidthThroughPenManager() {
        PenManager manager = PenManager.getInstance();
        // Turning the pen on for the "ink" key must make FunctionManager report a pen icon;
        // turning it off below clears it.
        manager.requestPen(app, "ink", true);
        assertNotNull(FunctionManager.getInstance(app).getPenIcon());
        final List<Intent> heard = new ArrayList<Intent>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        };
        PenManager.registerPenChangedReceiver(app, receiver);
        manager.setPen("ink", 2, new PenPanel.Pen() {
            public int getPenColor() {
                return Color.RED;
            }

            public float getPenWidth() {
                return 4f;
            }

            public String getPenName() {
                return "red";
            }
        });
        manager.setCurrentPen("ink", 2);
        // The pen-changed broadcast goes through the main looper; without idling, the receiver
        // would have heard nothing yet.
        shadowOf(Looper.getMainLooper()).idle();
        PenPanel.Pen pen = manager.getCurrentPen("ink");
        assertEquals(Color.RED, pen.getPenColor());
        assertEquals(4f, pen.getPenWidth(), 0f);
        // The "ink" key reports five pens after slot 2 is set, and exactly one change broadcast
        // arrives for the set and the switch together.
        assertEquals(5, manager.getPenCount("ink"));
        assertEquals(1, heard.size());
        PenManager.unregisterPenChangedReceiver(app, receiver);

        manager.requestPen(app, "ink", false);
        assertNull(FunctionManager.getInstance(app).getPenIcon());
        // Once the pen is turned off, the current pen falls back to one named "NullPen".
        assertEquals("NullPen", manager.getCurrentPen("ink").getPenName());
    }

    @Test
    public void rawPenEventsThroughInputPen() {
        final List<Integer> touches = new ArrayList<Integer>();
        InputPen input = InputPen.getInstance();
        input.setHandler(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message m) {
                touches.add(m.what * 10 + m.arg1);
            }
        });
        assertTrue(input.start());
        // The pen hovers first (tool key only): no event until the touch key (0x14a) reports contact.
        int[][] events = { { 1, 0x140, 1 }, { 0, 0, 0 }, { 1, 0x14a, 1 }, { 3, 0, 100 }, { 3, 1, 200 },
                { 3, 24, 2048 }, { 0, 0, 0 }, { 3, 0, 110 }, { 0, 0, 0 }, { 1, 0x14a, 0 }, { 0, 0, 0 },
                { 1, 0x140, 0 }, { 1, 0x141, 1 }, { 1, 0x14a, 1 }, { 0, 0, 0 } };
        // Rows go to ShadowInputPen.emit in order as three integers each; the reads below check
        // what InputPen queued from them.
        for (int[] e : events) {
            ShadowInputPen.emit(e[0], e[1], e[2]);
        }
        PenEvent down = input.getPenEvent();
        assertEquals(0, down.getAction());
        assertEquals(100f, down.getX(), 0f);
        assertEquals(200f, down.getY(), 0f);
        // The value 2048 arrives as pressure 0.5.
        assertEquals(0.5f, down.getPressure(), 0.001f);
        PenEvent move = input.getPenEvent();
        // The next event is a move with x 110.
        assertEquals(2, move.getAction());
        assertEquals(110f, move.getX(), 0f);
        // The third and fourth events read are actions 1 and 0, and a fifth read gives null, so
        // these rows give exactly four queued events.
        assertEquals(1, input.getPenEvent().getAction());
        assertEquals(0, input.getPenEvent().getAction());
        assertNull(input.getPenEvent());
        shadowOf(Looper.getMainLooper()).idle();
        // Handler messages arrive only after idling the main looper; what*10+arg1 packs each
        // message into one number, so what 0 with arg1 1 reads as 1.
        assertEquals(java.util.Arrays.asList(0, 0, 0, 1), touches);
        input.dispose();
    }

    @Test
    public void cacheRedrawsOnlyDirtyRegions() {
        final List<Rect> drawn = new ArrayList<Rect>();
        final List<RectF> dirty = new ArrayList<RectF>();
        FullCache cache = new FullCache();
        // A 200 by 200 canvas with a 400 size limit; the first full draw must cover the whole
        // canvas.
        cache.setMaxSize(400);
        cache.setCanvasSize(200, 200);
        cache.setCallback(new Cache.Callback() {
            public void onDraw(Canvas canvas) {
                drawn.add(canvas.getClipBounds());
                canvas.drawColor(Color.GREEN);
            }

            public void onInvalidate(RectF r) {
                dirty.add(new RectF(r));
            }
        });
        // Both transforms reset to identity, so document, view and screen coordinates match and
        // clip rectangles compare directly with the invalidated ones.
        cache.setTransform(new Transform() {
            public void getViewTransform(Matrix m) {
                m.reset();
            }

            public void getDocTransform(Matrix m) {
                m.reset();
            }
        });
        cache.setViewport(new Rect(0, 0, 200, 200));
        Bitmap screen = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        cache.draw(new Canvas(screen));
        assertEquals(new Rect(0, 0, 200, 200), drawn.get(0));
        assertEquals(Color.GREEN, screen.getPixel(150, 150));

        cache.invalidate(new RectF(10, 10, 20.5f, 20));
        // The right edge 20.5 rounds outward to 21, so the dirty region always covers whole
        // pixels.
        assertEquals(new RectF(10, 10, 21, 20), dirty.get(dirty.size() - 1));
        cache.draw(new Canvas(screen));
        // Only the dirty rectangle is redrawn: the callback's clip is exactly (10,10) to (21,20).
        assertEquals(new Rect(10, 10, 21, 20), drawn.get(1));
        cache.draw(new Canvas(screen));
        // With nothing dirty, this third draw never calls onDraw, so the list still holds two
        // clips.
        assertEquals(2, drawn.size());
        cache.dispose();
    }

    @Test
    public void asyncServiceRunsTheJob() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        AsyncService.getExecutor(app).execute(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        // Robolectric records started services instead of running them. The test reads the start
        // intent, then drives create and onStartCommand itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AsyncService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(AsyncService.class, started).create().startCommand(0, 1);
        // Waits up to ten seconds for the queued job to run on the service's side; a timeout fails
        // the test.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void libraryInstallsAndLoadsTheCopy() throws Exception {
        File lib = null;
        for (String dir : new String[] { "/lib", "/usr/lib", "/lib64", "/usr/lib64" }) {
            File[] arch = new File(dir).listFiles();
            // Looks one level down first, for example /usr/lib/<arch>/libz.so.1, stopping at the
            // first hit; then it checks the directory itself.
            for (int i = 0; arch != null && i < arch.length && lib == null; i++) {
                File z = new File(arch[i], "libz.so.1");
                lib = z.isFile() ? z : null;
            }
            lib = lib == null && new File(dir, "libz.so.1").isFile() ? new File(dir, "libz.so.1") : lib;
            if (lib != null) {
                break;
            }
        }
        // Fails with this message on hosts with no libz.so.1 in any of the four directories.
        assertNotNull("a system libz", lib);
        File dir = Files.createTempDirectory("libs").toFile();
        Files.copy(lib.toPath(), new File(dir, "inkz").toPath());

        // Installing "inkz" at version 3 must copy it byte for byte to inkz3.so in the app's files
        // directory. It must also record the copy's absolute path under the property
        // com.elnovex.library.inkz.
        Library.install(app, dir.getPath(), "inkz", 3);
        File installed = new File(app.getFilesDir(), "inkz3.so");
        assertEquals(lib.length(), installed.length());
        assertEquals(installed.getAbsolutePath(), System.getProperty("com.elnovex.library.inkz"));
        // Loading by name must then succeed with the installed copy; any failure throws and fails
        // the test.
        Library.load("inkz");
    }
}
