/*
 * Stands in for the e-pen engine's handwriting board: keeps the finished strokes in document
 * coordinates, draws them through the content transform and exports them as a bitmap.
 */
package com.elnovex.epen.scrawl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.elnovex.epen.StrokesFactory;
import com.elnovex.epen.StrokesRenderer;

import java.util.ArrayList;
import java.util.List;

public class ScrawlBoard extends StrokeBoard {
    private final List<StrokesRenderer> mStrokes = new ArrayList<StrokesRenderer>();
    private final Matrix mTransform = new Matrix();
    private final RectF mCanvasRect = new RectF();
    private Scrawl.HandwritingEventListener mListener;
    private float mEraserWidth = 10;
    private int mContentMode;
    private boolean mEditable = true;
    private boolean mDataChanged;

    public ScrawlBoard(boolean enclosure, int cacheFlag) {
    }

    /** The cursor of the hand pen: a small filled dot. */
    public static Bitmap getDefaultHandPen(Context context) {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        new Canvas(bitmap).drawCircle(8, 8, 4, paint);
        return bitmap;
    }

    public float getStrokeWidth() {
        return getWidth();
    }

    public void setStrokeWidth(float width) {
        setWidth(width);
    }

    public float getEraserWidth() {
        return mEraserWidth;
    }

    public void setEraserWidth(float width) {
        mEraserWidth = width;
    }

    public Scrawl.HandwritingEventListener getHandwritingEventListener() {
        return mListener;
    }

    public void setHandwritingEventListener(Scrawl.HandwritingEventListener l) {
        mListener = l;
    }

    public void setSizeChanged(int w, int h) {
        if (mCanvasRect.isEmpty()) {
            mCanvasRect.set(0, 0, w, h);
        }
    }

    public int getContentMode() {
        return mContentMode;
    }

    public void setContentMode(int contentMode) {
        mContentMode = contentMode;
    }

    /** Bounds of the strokes in document coordinates, with their widths. */
    public RectF computeBounds(RectF out, boolean canvasRect) {
        if (out == null) {
            out = new RectF();
        }
        out.setEmpty();
        RectF b = new RectF();
        for (StrokesRenderer r : mStrokes) {
            r.getOutline().computeBounds(b, false);
            float w = r.getWidth() / 2;
            b.inset(-w, -w);
            out.union(b);
        }
        return out;
    }

    public Matrix getTransform() {
        return new Matrix(mTransform);
    }

    public void setTransform(Matrix matrix) {
        mTransform.set(matrix);
    }

    /** Bakes the transform into the strokes. */
    public void applyTransform() {
        for (StrokesRenderer r : mStrokes) {
            r.getData().transform(mTransform);
        }
        mTransform.reset();
        mDataChanged = true;
    }

    @Override
    public void clear() {
        super.clear();
        mDataChanged |= !mStrokes.isEmpty();
        mStrokes.clear();
        mCanvasRect.setEmpty();
    }

    public void dispose() {
        mStrokes.clear();
    }

    public boolean isDataChanged() {
        return mDataChanged;
    }

    public void setDataChanged(boolean changed) {
        mDataChanged = changed;
    }

    public StrokesRenderer[] getAllStrokes() {
        return mStrokes.toArray(new StrokesRenderer[0]);
    }

    public void addStrokes(StrokesRenderer[] strokes) {
        addStrokes(strokes, (Matrix) null);
    }

    public void addStrokes(StrokesRenderer[] strokes, RectF canvasRect) {
        if (canvasRect != null && !canvasRect.isEmpty()) {
            mCanvasRect.set(canvasRect);
        }
        addStrokes(strokes);
    }

    public void addStrokes(StrokesRenderer[] strokes, Matrix matrix) {
        if (strokes == null) {
            return;
        }
        for (StrokesRenderer r : strokes) {
            if (matrix != null) {
                r.getData().transform(matrix);
            }
            mStrokes.add(r);
        }
        mDataChanged |= strokes.length > 0;
    }

    /** Bounds of the strokes on the view. */
    public Rect getBounds(Rect out) {
        RectF b = computeBounds(null, false);
        mTransform.mapRect(b);
        b.roundOut(out);
        return out;
    }

    public Bitmap exportBitmap(Rect bounds) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, bounds.width()), Math.max(1, bounds.height()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-bounds.left, -bounds.top);
        drawStrokes(canvas);
        return bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        drawStrokes(canvas);
        super.draw(canvas);
    }

    private void drawStrokes(Canvas canvas) {
        canvas.save();
        canvas.concat(mTransform);
        Paint paint = new Paint(getPaint());
        for (StrokesRenderer r : mStrokes) {
            r.draw(canvas, paint);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mEditable && super.onTouch(v, event);
    }

    @Override
    protected boolean onActionDown(View v, MotionEvent e) {
        if (mListener != null) {
            mListener.onStrokeStart(e);
        }
        return super.onActionDown(v, e);
    }

    @Override
    protected boolean onActionMove(View v, MotionEvent e) {
        if (mListener != null && isDrawing()) {
            mListener.onPenMove(e);
        }
        return super.onActionMove(v, e);
    }

    /** The finished stroke joins the board in document coordinates. */
    @Override
    protected void onResult(View v, StrokesFactory factory) {
        StrokesRenderer r = factory.getRenderer();
        Matrix inverse = new Matrix();
        mTransform.invert(inverse);
        r.getData().transform(inverse);
        mStrokes.add(r);
        mDataChanged = true;
        if (mListener != null) {
            mListener.onStrokeEnd(r);
        }
    }

    /** Ends the stroke being written without keeping it; 1 if there was one. */
    public int stopCurrentStroke() {
        if (!isDrawing()) {
            return 0;
        }
        stopDrawing();
        mFactory.rewind();
        return 1;
    }

    public boolean isEditable() {
        return mEditable;
    }

    public void setEditable(boolean editable) {
        mEditable = editable;
    }

    public boolean isEmpty() {
        return mStrokes.isEmpty();
    }

    public int size() {
        return mStrokes.size();
    }

    public void setCacheFlags(int cacheFlags) {
    }

    public RectF getCanvasRectF() {
        return mCanvasRect;
    }
}
