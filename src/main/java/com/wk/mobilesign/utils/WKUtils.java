package com.wk.mobilesign.utils;

import java.util.regex.Pattern;

/**
 * The app's checks of what the user types.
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
}
