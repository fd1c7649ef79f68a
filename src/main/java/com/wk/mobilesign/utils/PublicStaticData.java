package com.wk.mobilesign.utils;

import android.content.SharedPreferences;

/**
 * The process's "MobileSign_APP" preferences, set by the application at start (SPUtils reads and
 * writes them).
 */
public class PublicStaticData {
    public static SharedPreferences mySharedPreferences;
}
