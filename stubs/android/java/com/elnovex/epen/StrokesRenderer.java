/*
 * Stands in for the e-pen engine's stroke: its points (x, y, pressure), colour and width, drawn as
 * a round-capped path.
 */
package com.elnovex.epen;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Parcel;

public class StrokesRenderer {
    final int mColor;
    final float mWidth;
    float[] mPoints;

    StrokesRenderer(int color, float width, float[] points) {
        mColor = color;
        mWidth = width;
        mPoints = points;
    }

    /** The stroke's centre line. */
    public Path getOutline() {
        Path path = new Path();
        for (int i = 0; i < mPoints.length; i += 3) {
            if (i == 0) {
                path.moveTo(mPoints[0], mPoints[1]);
            } else {
                path.lineTo(mPoints[i], mPoints[i + 1]);
            }
        }
        if (mPoints.length == 3) {
            path.lineTo(mPoints[0] + 0.01f, mPoints[1]);
        }
        return path;
    }

    public StrokesRenderer getData() {
        return this;
    }

    /** Maps the points through the matrix. */
    public void transform(Matrix matrix) {
        float[] xy = new float[2];
        for (int i = 0; i < mPoints.length; i += 3) {
            xy[0] = mPoints[i];
            xy[1] = mPoints[i + 1];
            matrix.mapPoints(xy);
            mPoints[i] = xy[0];
            mPoints[i + 1] = xy[1];
        }
    }

    public int getColor() {
        return mColor;
    }

    public float getWidth() {
        return mWidth;
    }

    /** x, y, pressure of each point. */
    public float[] getPoints() {
        return mPoints.clone();
    }

    public void draw(Canvas canvas, Paint paint) {
        paint.setColor(mColor);
        paint.setStrokeWidth(mWidth);
        canvas.drawPath(getOutline(), paint);
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mColor);
        out.writeFloat(mWidth);
        out.writeFloatArray(mPoints);
    }

    public static StrokesRenderer create(int color, float width, float[] points) {
        return new StrokesRenderer(color, width, points);
    }
}
