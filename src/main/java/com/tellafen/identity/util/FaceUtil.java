package com.tellafen.identity.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * Face boxes turned from the camera's frame to the portrait screen, and drawn.
 */
public class FaceUtil {
    /** The rectangle of a width x height frame turned 90 degrees clockwise. */
    public static Rect RotateDeg90(Rect r, int width, int height) {
        return new Rect(height - r.bottom, r.left, height - r.top, r.right);
    }

    public static Point RotateDeg90(Point p, int width, int height) {
        return new Point(height - p.y, p.x);
    }

    /** Draws the face's box (mirrored for the front camera) and, when asked, its points. */
    public static void drawFaceRect(Canvas canvas, FaceRect face, int width, int height, boolean frontCamera, boolean drawPoint) {
        if (canvas == null || face == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setColor(Color.rgb(255, 203, 15));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(width, height) / 100f);
        Rect bound = new Rect(face.bound);
        if (frontCamera) {
            int left = bound.left;
            bound.left = height - bound.right;
            bound.right = height - left;
        }
        canvas.drawRect(bound, paint);
        if (drawPoint && face.point != null) {
            for (Point p : face.point) {
                canvas.drawPoint(frontCamera ? height - p.x : p.x, p.y, paint);
            }
        }
    }
}
