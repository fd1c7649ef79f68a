/*
 * Presents a handwriting board as an Android Drawable that can also take a view's touch events.
 * Nearly every call is forwarded to one ScrawlBoard, which holds the strokes, pen settings and
 * paint and does the drawing. The board reports stroke start, pen moves and stroke end to a fixed
 * inner listener. That listener passes each event through the dispatch methods to whatever
 * listener is set on this drawable. Calls that change strokes, content mode or transform also call
 * invalidateSelf so the host redraws.
 */
package com.elnovex.epen.scrawl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.elnovex.epen.StrokesRenderer;

public class ScrawlDrawable extends Drawable implements Scrawl, View.OnTouchListener {

    public static final float DEFAULT_PRECISION = 0.25F;
    public static final float DEFAULT_STROKE_WIDTH = 3F;
    public static final float DEFAULT_ERASER_WIDTH = 10F;

    /**
     * Owns all stroke data, pen settings and the paint. Widths given here reach it unchanged, with
     * no density conversion.
     */
    private final ScrawlBoard mScrawlBoard;
	/**
	 * Set only through setHandwritingEventListener and separate from the board's listener. It may
	 * be null, in which case every dispatch method returns 0.
	 */
	private HandwritingEventListener mListener;

    public ScrawlDrawable(Context context, boolean enclosure, int cacheFlag) {
        mScrawlBoard = new ScrawlBoard(enclosure, cacheFlag);
        // The board keeps this forwarding listener for the drawable's whole life, so replacing
        // mListener later takes effect without touching the board.
        mScrawlBoard.setHandwritingEventListener(new HandwritingEventListener() {

            public int onStrokeEnd(StrokesRenderer stroke) {
                return dispatchStrokeEnd(stroke);
            }

            public int onStrokeStart(MotionEvent event) {
                return dispatchStrokeStart(event);
            }

            public int onPenMove(MotionEvent event) {
                return dispatchPenMove(event);
            }
        });
    }

    public final int getColor() {
        return mScrawlBoard.getColor();
    }

    public final void setColor(int color) {
        mScrawlBoard.setColor(color);
    }

    public final float getStrokeWidth() {
        return mScrawlBoard.getStrokeWidth();
    }

    @Override
    public void setStrokeWidth(float width) {
        mScrawlBoard.setStrokeWidth(width);
    }

    public final float getEraserWidth() {
        return mScrawlBoard.getEraserWidth();
    }

    @Override
    public void setEraserWidth(float width) {
        mScrawlBoard.setEraserWidth(width);
    }

    public final int getPentip() {
        return mScrawlBoard.getPentip();
    }

    public final void setPentip(int pentip) {
        mScrawlBoard.setPentip(pentip);
    }

    public final void setPentip(int pentip, Bitmap cursor) {
        mScrawlBoard.setPentip(pentip, cursor);
    }

    public void dispose() {
        mScrawlBoard.dispose();
    }

    public final HandwritingEventListener getHandwritingEventListener() {
        return mListener;
    }

    public final void setHandwritingEventListener(HandwritingEventListener listener) {
        mListener = listener;
    }

    public static Bitmap getDefaultHandPen(Context context) {
        return ScrawlBoard.getDefaultHandPen(context);
    }

    public void setAutoSelect() {
        // Passes pen tip 3 to the board, exactly as setPentip(3) would.
        mScrawlBoard.setPentip(3);
    }

    public void setContentTransform(Matrix matrix) {
        // The matrix goes to the board, and invalidateSelf asks the host to redraw with the new
        // mapping.
        mScrawlBoard.setTransform(matrix);
        invalidateSelf();
    }

    public void setContentMode(int mode) {
        mScrawlBoard.setContentMode(mode);
        invalidateSelf();
    }

    public final int getContentMode() {
        return mScrawlBoard.getContentMode();
    }

    public final Matrix getContentTransform() {
        return mScrawlBoard.getTransform();
    }

    public RectF computeBounds(RectF outlineBounds, boolean canvasRect) {
        return mScrawlBoard.computeBounds(outlineBounds, canvasRect);
    }

    public Drawable getDrawable() {
        // Returns this drawable itself, so code that holds only the Scrawl interface can still
        // place it in a view.
        return this;
    }

    public StrokesRenderer[] getAllStrokes() {
        return mScrawlBoard.getAllStrokes();
    }

    public final int stopCurrentStroke() {
        // Unlike clear and addStrokes, this does not invalidate, so any redraw is left to the
        // board or the caller.
        return mScrawlBoard.stopCurrentStroke();
    }

    public void clear() {
        mScrawlBoard.clear();
        invalidateSelf();
    }

    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        return mScrawlBoard.onTouch(v, event);
    }

    public void setSizeChanged(int width, int height) {
        // The board learns the new size first, then the drawable's bounds are set to span exactly
        // 0,0 to width,height.
        mScrawlBoard.setSizeChanged(width, height);
        setBounds(0, 0, width, height);
    }

    public void addStrokes(StrokesRenderer[] strokesRenderers) {
        mScrawlBoard.addStrokes(strokesRenderers);
        invalidateSelf();
    }

    public void addStrokes(StrokesRenderer[] strokesRenderers, RectF rectf) {
        mScrawlBoard.addStrokes(strokesRenderers, rectf);
        invalidateSelf();
    }

    public void addStrokes(StrokesRenderer[] strokesRenderers, Matrix matrix) {
        mScrawlBoard.addStrokes(strokesRenderers, matrix);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        mScrawlBoard.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the color filter are not stored here but applied straight to the board's
        // paint, so they affect its later draws.
        mScrawlBoard.getPaint().setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mScrawlBoard.getPaint().setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Always reports TRANSLUCENT, whatever alpha or strokes are present.
        return PixelFormat.TRANSLUCENT;
    }

    protected int dispatchStrokeStart(MotionEvent event) {
        // The field is read once into a local, so the null check and the call use the same
        // listener even if it is replaced between them.
        HandwritingEventListener listener = mListener;
        return listener != null ? listener.onStrokeStart(event) : 0;
    }

    protected int dispatchPenMove(MotionEvent event) {
        // Follows the same pattern as the start dispatch: 0 with no listener, otherwise the
        // listener's own return value.
        HandwritingEventListener listener = mListener;
        return listener != null ? listener.onPenMove(event) : 0;
    }

    protected int dispatchStrokeEnd(StrokesRenderer stroke) {
        // Receives the finished stroke from the board and hands it on unchanged.
        HandwritingEventListener listener = mListener;
        return listener != null ? listener.onStrokeEnd(stroke) : 0;
    }

}
