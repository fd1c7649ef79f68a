package com.elnovex.utils.latest;

/**
 * The library's log: print for trace output, d for debug lines, both to android.util.Log.
 */
public final class Log {
    public static void print(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    private Log() {
    }
}
