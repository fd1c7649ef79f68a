/*
 * Stands in for the e-ink SDK's pennable layout: a layout written on with the pen, its strokes held
 * and drawn by the e-pen board stand-in.
 */
package com.elnovex.eink.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.elnovex.epen.StrokesRenderer;
import com.elnovex.epen.scrawl.ScrawlBoard;
import com.elnovex.widget.ExportData;

import java.util.ArrayList;
import java.util.List;

public class PennableLayout extends FrameLayout {
    private final ScrawlBoard mBoard = new ScrawlBoard(true, 0);
    private boolean mSideKeyEnable;

    public PennableLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public PennableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public PennableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    /** How select() matches strokes: touching the area, or inside it. */
    public enum SelectMode {
        INTERSECT(0), CONTAIN(1);

        public final int mode;

        SelectMode(int mode) {
            this.mode = mode;
        }
    }

    public void setStrokeColor(int color) {
        mBoard.setColor(color);
    }

    public int getStrokeColor() {
        return mBoard.getColor();
    }

    public void setStrokeWidth(float width) {
        mBoard.setStrokeWidth(width);
    }

    public float getStrokeWidth() {
        return mBoard.getStrokeWidth();
    }

    public void setSideKeyEnable(boolean sideKeyEnable) {
        mSideKeyEnable = sideKeyEnable;
    }

    public void clear() {
        mBoard.clear();
        invalidate();
    }

    public Object[] getCanvasGraphicsNodeData() {
        return mBoard.getAllStrokes();
    }

    public void append(Object node) {
        mBoard.addStrokes(new StrokesRenderer[] { (StrokesRenderer) node });
        invalidate();
    }

    public void setTransform(Matrix transform) {
        mBoard.setTransform(transform);
        invalidate();
    }

    public Rect computeBounds(Rect bounds) {
        return mBoard.getBounds(bounds);
    }

    public ExportData[] exportData(RectF rect) {
        Object[] strokes = select(rect, SelectMode.INTERSECT.mode);
        ExportData[] data = new ExportData[strokes.length];
        for (int i = 0; i < strokes.length; i++) {
            data[i] = new ExportData((StrokesRenderer) strokes[i]);
        }
        return data;
    }

    /** The strokes touching (mode 0) or inside (mode 1) the document area. */
    public Object[] select(RectF docBounds, int mode) {
        List<Object> found = new ArrayList<Object>();
        RectF b = new RectF();
        for (StrokesRenderer r : mBoard.getAllStrokes()) {
            r.getOutline().computeBounds(b, false);
            if (mode == SelectMode.CONTAIN.mode ? docBounds.contains(b) : RectF.intersects(docBounds, b)) {
                found.add(r);
            }
        }
        return found.toArray();
    }

    /** The layout's area with its ink. */
    public Bitmap exportBitmap() {
        return mBoard.exportBitmap(new Rect(0, 0, getWidth(), getHeight()));
    }

    public void dispose() {
        mBoard.dispose();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mBoard.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mBoard.onTouch(this, event);
    }
}
