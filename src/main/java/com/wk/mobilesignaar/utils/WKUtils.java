package com.wk.mobilesignaar.utils;

import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The module's date and file helpers.
 */
public class WKUtils {

    /** "yyyy-MM-dd HH:mm" (or with seconds, as the server writes them); null when unreadable. */
    public static Date GetDateString(String s) {
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"}) {
            try {
                return new SimpleDateFormat(f).parse(s);
            } catch (ParseException | NullPointerException ignored) {
            }
        }
        return null;
    }

    public static String GetStringDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }

    public static String GetStringDateOnlyNumber() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /** The time code the enrolment server takes for a check code: local time as yyyyMMddHHmm. */
    public static String GetUniversalCodeUtils() {
        return new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
    }

    public static String encodeBase64File(String path) throws Exception {
        return Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP);
    }
}
