/*
 * Stands in for the e-ink device's system pen settings. No such device here: isValid() is false,
 * and the settings read as one default pen that keeps what is set.
 */
package com.elnovex.util;

import android.graphics.Color;

public final class PenUtilsOld {
    private static int sColor = Color.BLACK;
    private static float sWidth = 2f;
    private static int sPen;

    public static boolean isValid() {
        return false;
    }

    public static void requestPen(String name, boolean visible) {
    }

    public static int getCurrentPenColor(String name) {
        return sColor;
    }

    public static float getCurrentPenWidth(String name) {
        return sWidth;
    }

    public static int getCurrentPen(String name) {
        return sPen;
    }

    public static int getPenCount(String name) {
        return 5;
    }

    public static void setCurrentPen(String name, int index, int color, float width) {
        sPen = index;
        sColor = color;
        sWidth = width;
    }

    public static void setSinglePen(String name, int index, int color, float width) {
        if (index == sPen) {
            sColor = color;
            sWidth = width;
        }
    }

    private PenUtilsOld() {
    }
}
