/*
 * Holds one Bitmap under the object's lock, recycling the previous bitmap whenever it is replaced
 * or dropped.
 */
package com.artifex.mupdf;

import android.graphics.Bitmap;

/**
 * 用于封装Bitmap
 * {@link #setBm(Bitmap)}中对先前的bitmap进行回收
 * {@link #drop()} 对bitmap进行回收，置空
 */
public class BitmapHolder {
    private Bitmap bm = null;

    public synchronized void setBm(Bitmap abm) {
        // Setting the same instance again must not recycle it.
        if (bm != null && bm != abm) {
            bm.recycle();
        }
        bm = abm;
    }

    public synchronized void drop() {
        if (bm != null) {
            bm.recycle();
        }

        bm = null;
    }

    public synchronized Bitmap getBm() {
        return bm;
    }
}
