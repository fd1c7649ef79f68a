/*
 * Stands in for the e-ink engine's geometry helpers.
 */
package com.elnovex.eink.util;

import android.graphics.Matrix;
import android.graphics.RectF;

public final class GeometryUtils {
    /** dst = src mapped through matrix. */
    public static void mapRect(RectF src, Matrix matrix, RectF dst) {
        matrix.mapRect(dst, src);
    }

    public static void transform(RectF src, Matrix matrix, RectF dst) {
        matrix.mapRect(dst, src);
    }

    private GeometryUtils() {
    }
}
