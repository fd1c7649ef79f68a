package com.wk.mobilesignaar.utils;

import android.graphics.BitmapFactory;

/**
 * Sample sizes for decoding pictures small.
 */
public class BitmapManager {

    /**
     * The power of two to sample the bitmap of options' (decoded bounds) size by, so that its
     * shorter side stays at least minSideLength (-1: any) and it has at most maxNumOfPixels pixels
     * (-1: any).
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth, h = options.outHeight;
        int size = maxNumOfPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        if (minSideLength != -1) {
            size = Math.max(1, Math.min(size, (int) (Math.min(w, h) / minSideLength)));
        }
        int sample = 1;
        while (sample < size) {
            sample <<= 1;
        }
        return sample;
    }
}
