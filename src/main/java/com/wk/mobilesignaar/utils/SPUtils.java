/*
 * Reads and writes typed values in the preferences held by PublicStaticData.mySharedPreferences.
 * That field must be set before any call, or every method fails. Writes use commit, so they finish
 * before the method returns.
 */
package com.wk.mobilesignaar.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads and writes the "MobileSign_APP" preferences (PublicStaticData.mySharedPreferences).
 */
public class SPUtils {

    public static String getString(String key, String defValue) {
        return PublicStaticData.mySharedPreferences.getString(key, defValue);
    }

    public static void setString(String key, String value) {
        // commit writes synchronously and blocks the calling thread until the value is stored.
        PublicStaticData.mySharedPreferences.edit().putString(key, value).commit();
    }

    public static int getInt(String key, int defValue) {
        return PublicStaticData.mySharedPreferences.getInt(key, defValue);
    }

    public static void setInt(String key, int value) {
        PublicStaticData.mySharedPreferences.edit().putInt(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return PublicStaticData.mySharedPreferences.getBoolean(key, defValue);
    }

    public static Set<String> getSet(String key) {
        // Copies the stored set, because the set that getStringSet returns must not be modified.
        // An absent key gives an empty set.
        return new HashSet<>(PublicStaticData.mySharedPreferences.getStringSet(key, new HashSet<String>()));
    }

    public static void setSet(String key, Set<String> value) {
        // Stores the caller's set. If the caller then edits it and stores it again, the change
        // might not be seen as a change, so pass a fresh set each time.
        PublicStaticData.mySharedPreferences.edit().putStringSet(key, value).commit();
    }
}
