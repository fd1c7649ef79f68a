/*
 * Chooses storage paths. getDefaultRoot returns a tellafen folder on external storage when it is
 * mounted, else the app's private data directory. getDefaultCacheDir prefers the external cache
 * directory and falls back to the internal one.
 */
package com.tellafen.crypto.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtil {
    public static String getDefaultRoot(Context context) {
        String status = Environment.getExternalStorageState();

        // 外部存储是否可用
        boolean sdCardExist = status.equals(Environment.MEDIA_MOUNTED);
        String root;
        if (sdCardExist) {
            root = Environment.getExternalStorageDirectory() + "/tellafen";
            return root;
        } else {
            // This fallback path ends with a slash, while the external path does not.
            root = "/data/data/" + context.getPackageName() + "/";
            return root;
        }
    }

    public static String getDefaultCacheDir(Context context) {
        File f = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable.
        if (f == null)
            f = context.getCacheDir();
        return f.getPath();
    }

}
