/*
 * Stands in for the e-pen engine's stroke builder: collects the points of the stroke being written
 * and hands it on as a StrokesRenderer.
 */
package com.elnovex.epen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;

import java.util.Arrays;

public class StrokesFactory {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float[] mPoints = new float[48];
    private int mSize;
    private int mDirtyFrom;
    private int mPentip;

    public StrokesFactory() {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(3);
    }

    public int getColor() {
        return mPaint.getColor();
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public float getWidth() {
        return mPaint.getStrokeWidth();
    }

    public void setWidth(float width) {
        mPaint.setStrokeWidth(width);
    }

    public Paint getPaint() {
        return mPaint;
    }

    public int getPentip() {
        return mPentip;
    }

    public void setPentip(int pentip) {
        mPentip = pentip;
    }

    public void setPentip(int pentip, Bitmap pen) {
        mPentip = pentip;
    }

    public void moveTo(float x, float y, float pressure, long time) {
        rewind();
        lineTo(x, y, pressure, time);
    }

    public void lineTo(float x, float y, float pressure, long time) {
        if (mSize + 3 > mPoints.length) {
            mPoints = Arrays.copyOf(mPoints, mPoints.length * 2);
        }
        mPoints[mSize++] = x;
        mPoints[mSize++] = y;
        mPoints[mSize++] = pressure;
    }

    /** The area the points added since the last call cover, with the pen's width. */
    public RectF getDirty(RectF dirty) {
        dirty.setEmpty();
        int from = Math.max(0, mDirtyFrom - 3);
        if (from < mSize) {
            dirty.set(mPoints[from], mPoints[from + 1], mPoints[from], mPoints[from + 1]);
            for (int i = from; i < mSize; i += 3) {
                dirty.union(mPoints[i], mPoints[i + 1]);
            }
            float w = getWidth() / 2 + 1;
            dirty.inset(-w, -w);
        }
        mDirtyFrom = mSize;
        return dirty;
    }

    public boolean isEmpty() {
        return mSize == 0;
    }

    public void rewind() {
        mSize = 0;
        mDirtyFrom = 0;
    }

    public void clear() {
        rewind();
    }

    public StrokesRenderer getRenderer() {
        return new StrokesRenderer(getColor(), getWidth(), Arrays.copyOf(mPoints, mSize));
    }

    public void draw(Canvas canvas) {
        if (mSize > 0) {
            getRenderer().draw(canvas, mPaint);
        }
    }

    public static StrokesRenderer createFromParcel(Parcel in) {
        int color = in.readInt();
        float width = in.readFloat();
        return new StrokesRenderer(color, width, in.createFloatArray());
    }
}
