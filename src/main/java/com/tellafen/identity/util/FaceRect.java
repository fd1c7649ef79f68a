package com.tellafen.identity.util;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * A face the detector found: its box and its landmarks.
 */
public class FaceRect {
    public Rect bound = new Rect();
    public Point[] point;
}
