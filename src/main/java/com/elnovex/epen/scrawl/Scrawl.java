package com.elnovex.epen.scrawl;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.elnovex.epen.StrokesRenderer;

/**
 * A surface to handwrite on: pen colour, widths and tip, how the content fits, and its strokes.
 */
public interface Scrawl {
    int getColor();

    void setColor(int color);

    float getStrokeWidth();

    void setStrokeWidth(float width);

    float getEraserWidth();

    void setEraserWidth(float width);

    int getPentip();

    void setPentip(int pentip);

    void setPentip(int pentip, Bitmap cursor);

    void setContentMode(int contentMode);

    HandwritingEventListener getHandwritingEventListener();

    void setHandwritingEventListener(HandwritingEventListener l);

    StrokesRenderer[] getAllStrokes();

    void addStrokes(StrokesRenderer[] strokes);

    void addStrokes(StrokesRenderer[] strokes, RectF canvasRect);

    int stopCurrentStroke();

    void clear();

    void dispose();

    /** Hears each stroke as it is written. */
    interface HandwritingEventListener {
        int onStrokeStart(MotionEvent event);

        int onPenMove(MotionEvent event);

        int onStrokeEnd(StrokesRenderer stroke);
    }
}
