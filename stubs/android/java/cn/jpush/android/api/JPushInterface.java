package cn.jpush.android.api;

import android.content.Context;

/**
 * Stands in for the push SDK's entry (JPush): no push service here; it keeps what the app set.
 */
public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    /** The alias the app last set ("" when cleared). */
    public static String alias = "";
    private static boolean debugMode;
    private static Context context;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** Starts the push service for the app: here it only keeps the app's context. */
    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    /** Names this device for pushes to the user: kept; the callback hears 0 (done). */
    public static void setAlias(Context c, String alias, TagAliasCallback callback) {
        JPushInterface.alias = alias;
        if (callback != null) {
            callback.gotResult(0, alias, null);
        }
    }

    /** Removes a shown notification: there are none without the push service. */
    public static void clearNotificationById(Context c, int notificationId) {
    }
}
