package com.longmai.security.plugin.util;

/**
 * Stand-in for the Longmai mToken SOF SDK's string helper (no registry serves it).
 */
public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
