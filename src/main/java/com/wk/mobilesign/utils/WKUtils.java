package com.wk.mobilesign.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The app's checks of what the user types, and its helpers for files and dates.
 */
public class WKUtils {
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    /** A mainland mobile number: 11 digits starting with 13 to 19. */
    public static boolean isPhone(String s) {
        return s != null && PHONE.matcher(s).matches();
    }

    public static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }

    /** The file's MD5 as lower-case hex; null when it can't be read. */
    public static String getFileMD5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                md.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The file's size as B, KB or MB. */
    public static String getFileSize(File file) throws Exception {
        if (!file.isFile()) {
            throw new Exception("文件不存在");
        }
        long size = file.length();
        DecimalFormat df = new DecimalFormat("#.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "KB";
        }
        return df.format(size / 1048576.0) + "MB";
    }

    public static String GetStringDate(long time) {
        return com.wk.mobilesignaar.utils.WKUtils.GetStringDate(new Date(time));
    }

    /** A time of today as "今天 HH:mm", of another day as its date. */
    public static String isToday(long time) {
        Calendar today = Calendar.getInstance(), day = Calendar.getInstance();
        day.setTimeInMillis(time);
        if (today.get(Calendar.YEAR) == day.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
            return "今天 " + new SimpleDateFormat("HH:mm").format(day.getTime());
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    public static String GetStringDateOnlyNumber() {
        return com.wk.mobilesignaar.utils.WKUtils.GetStringDateOnlyNumber();
    }

    public static String GetUniversalCodeUtils() {
        return com.wk.mobilesignaar.utils.WKUtils.GetUniversalCodeUtils();
    }

    /** The media store's files of this MIME type that still exist. */
    public static List<File> searchFile(Context context, String mimeType) {
        List<File> files = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.Files.FileColumns.DATA}, MediaStore.Files.FileColumns.MIME_TYPE + "=?",
                new String[]{mimeType}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                File file = new File(cursor.getString(0));
                if (file.exists()) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /** Asks the media scanner to index the file. */
    public static void scanFile(Context context, String path) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }

    /** The file path a file: or media content: URI stands for; throws when it has none. */
    public static String getPathFromUri(Context context, Uri uri) throws Exception {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        }
        throw new Exception("无法解析文件路径：" + uri);
    }
}
