/*
 * Converts pictures between Bitmap, Base64 text, files and raw camera bytes, and returns rotated
 * or scaled copies; every method is static and keeps no state.
 */
package com.tellafen.identity.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * The identity screens' picture helpers: Base64 in and out, thumbnails, camera frames, turning and scaling.
 */
public class BitmapManager {
    public static Bitmap base64ToBitmap(String base64) {
        // Base64.DEFAULT accepts encoded text that contains line breaks, and decodeByteArray gives
        // null when the bytes are not a picture.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // The picture is written as JPEG at quality 90 and encoded with NO_WRAP, so the text has
        // no line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** The picture at path, read at most about 1000 pixels across. */
    public static Bitmap createImageThumbnail(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Width and height come from the bounds-only pass above. The larger side divided by 1000,
        // with integer division, gives the step: 4000x3000 gives 4, and 1999 gives 1. The decoder
        // may round the step down to a power of two.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 1000);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** A camera preview frame (NV21) as an ARGB bitmap. */
    public static Bitmap rawByteArray2RGBABitmap2(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int yv = (nv21[y * width + x] & 0xff);
                // NV21 stores width*height Y bytes, then one V,U byte pair for each 2x2 block. For
                // width 4, pixel (3,1) uses index 16 + 0*4 + 2 = 18.
                int uvIndex = width * height + (y >> 1) * width + (x & ~1);
                int v = (nv21[uvIndex] & 0xff) - 128, u = (nv21[uvIndex + 1] & 0xff) - 128;
                // These are BT.601-style YUV to RGB formulas, with each channel clamped into
                // 0..255.
                int r = clamp(yv + 1.402f * v), g = clamp(yv - 0.344f * u - 0.714f * v), b = clamp(yv + 1.772f * u);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) v;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap zoomImage(Bitmap bitmap, double newWidth, double newHeight) {
        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / bitmap.getWidth(), (float) newHeight / bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
