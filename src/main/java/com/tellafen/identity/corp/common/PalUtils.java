package com.tellafen.identity.corp.common;

import android.util.Log;

/**
 * The identity library's helpers (the members its callers in the build use).
 */
public class PalUtils {

    public static void showLogE(String tag, String msg) {
        Log.e(tag, msg);
    }
}
