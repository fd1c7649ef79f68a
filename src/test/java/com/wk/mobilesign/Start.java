package com.wk.mobilesign;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.wk.mobilesign.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, as Android would run it (README "Start"): the stand-in servers on 127.0.0.1 with
 * the app's settings pointed at them, the application (MyApplication), then the manifest's launcher activity
 * and each activity the app starts from there; permissions the app asks for are granted as a user
 * would. Each screen is printed (activity, texts) and saved as target/screens/N-Name.png. Not part
 * of the test run: {@code mvn -B -q -pl app -am verify -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static int shots;

    /**
     * Starts the stand-in servers once and points the app's settings (MyUrl's system properties) at
     * them: on 127.0.0.1:8090, waiting while another run holds it, since the app reads its settings
     * once per test sandbox, which the test classes share (and the seal-making server is there).
     */
    public static int servers() throws Exception {
        int port;
        for (long end = System.currentTimeMillis() + 600000; ; Thread.sleep(1000)) {
            try {
                port = stubs.server.Main.start(stubs.server.Main.DEFAULT_PORT);
                break;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
        String base = "http://127.0.0.1:" + port + "/";
        System.setProperty("MyUrl.BaseIP", base);
        System.setProperty("MyUrl.ONLINE_URL", base + "app/interface/");
        System.setProperty("MyUrl.UPDATE", base + "update");
        System.setProperty("api.gardanex.com", "http://127.0.0.1:" + port); // handwriting and OCR cloud
        System.setProperty("aip.baidubce.com", "http://127.0.0.1:" + port); // cloud OCR SDK's service
        return port;
    }

    @Test
    public void start() throws Exception {
        servers();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            System.out.println("no launcher activity in the build yet (README: Start)");
            return;
        }
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        for (int i = 0; i < 20 && activity != null; i++) {
            show(activity);
            activity = follow(activity);
        }
    }

    /** Runs the app until it starts another activity (built and returned) or settles (null). */
    static Activity follow(Activity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest answered = null;
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                int[] granted = new int[request.requestedPermissions.length];
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                System.out.println("  permissions granted: " + String.join(", ", request.requestedPermissions));
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                continue;
            }
            Intent next = shadow.getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.getWindow() != null && !(dialog instanceof android.app.ProgressDialog)) {
                save(dialog.getWindow().getDecorView(), activity.getClass().getSimpleName() + "-dialog");
                return null;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Prints the activity's name and texts, and saves its screen. */
    public static void show(Activity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        save(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
    }

    static void save(View root, String name) throws Exception {
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        System.out.println("screen " + name + ": " + String.join(" | ", texts));
        int w = root.getWidth() > 0 ? root.getWidth() : 720, h = root.getHeight() > 0 ? root.getHeight() : 1280;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, w, root.getMeasuredHeight());
            h = Math.max(1, root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++shots, name)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            out.add("[" + (e.getText().length() > 0 ? e.getText() : e.getHint()) + "]");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Runs the main looper until the condition holds (the app's network answers arrive on it). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
