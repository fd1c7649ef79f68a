package cn.jpush.android.api;

import android.content.Context;

/**
 * Stands in for the push SDK's entry (JPush): no push service here; it keeps what the app set.
 */
public class JPushInterface {
    private static boolean debugMode;
    private static Context context;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** Starts the push service for the app: here it only keeps the app's context. */
    public static void init(Context c) {
        context = c.getApplicationContext();
    }
}
