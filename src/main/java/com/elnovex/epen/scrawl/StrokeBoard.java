/*
 * Turns touch events on a view into strokes built by a StrokesFactory, and reports them through a
 * listener and subclass hooks. A down event starts a stroke with moveTo, and move events append
 * points with lineTo. An up or cancel event replays the move step, hands the factory out, rewinds
 * it and repaints the whole area the stroke touched. mDrawing gates moves and drawing between down
 * and up, and mDirtyAll collects every rectangle invalidated during one stroke. Colour, width and
 * tip go to the factory, except tip 3, which is resolved at each down.
 */
package com.elnovex.epen.scrawl;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.elnovex.epen.StrokesFactory;
import com.elnovex.epen.StrokesRenderer;
import com.elnovex.util.Clearable;

public class StrokeBoard implements Clearable, View.OnTouchListener {

    private static final String TAG = "StrokeBoard";

    protected final StrokesFactory mFactory = new StrokesFactory();
    private OnResultListener mOnResultListener;

    public interface OnResultListener {
        public void onResult(View v, StrokesRenderer renderer);
    }

    /**
     * Union of the integer rectangles invalidated since the last down; it is reset on down, then
     * repainted as a whole and emptied on up.
     */
    protected final Rect mDirtyAll = new Rect();
    private final RectF mDirty = new RectF();

    public void setOnResultListener(OnResultListener l) {
        mOnResultListener = l;
    }

    public final int getColor() {
        return mFactory.getColor();
    }

    public final void setColor(int color) {
        mFactory.setColor(color);
    }

    public final float getWidth() {
        return mFactory.getWidth();
    }

    public void setWidth(float strokeWidth) {
        mFactory.setWidth(strokeWidth);
    }

    public final int getPentip() {
        return mPentip;
    }

    public void setPentip(int pentip) {
        mPentip = pentip;
        // Tip 3 is not passed to the factory here; onActionDown picks a concrete tip for it each
        // time a stroke starts.
        if (pentip != 3) {
            mFactory.setPentip(pentip, mPen);
        }
    }

    public void setPentip(int pentip, Bitmap pen) {
        mPen = pen;
        setPentip(pentip);
    }

    public final Paint getPaint() {
        return mFactory.getPaint();
    }

    public void setHide(boolean hide) {
        mHide = hide;
    }

    public void setTracing(boolean tracing) {
        mTracing = tracing;
    }

    public final boolean isHide() {
        return mHide;
    }

    public final boolean isTracing() {
        return mTracing;
    }

    @Override
    public void clear() {
        mFactory.clear();
    }

    /**
     * Draws only the stroke in progress: the factory is rewound on up, and hide mode suppresses it
     * entirely.
     */
    public void draw(Canvas canvas) {
        if (mDrawing && !mHide) {
            mFactory.draw(canvas);
        }
    }

    private float mLastX;
    private float mLastY;

    private int mPentip = 0;
    private Bitmap mPen;

    private boolean mHide = false;
    private boolean mTracing = false;
    private boolean mDrawing = false;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // Any other action value falls through and returns false, so the event is not consumed.
        if (acceptEvent(event)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    return onActionDown(v, event);
                case MotionEvent.ACTION_MOVE:
                    return onActionMove(v, event);
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    return onActionUp(v, event);
            }
        }
        return false;
    }

    protected boolean acceptEvent(MotionEvent e) {
        return true;
    }

    protected void invalidate(View v, RectF dirty) {
        // Truncating left and top and adding one to right and bottom widens the float rect to
        // whole pixels, e.g. 10.7..20.2 becomes 10..21; a null view or an empty rect is ignored.
        if (v != null && !dirty.isEmpty()) {
            int l = (int) dirty.left;
            int t = (int) dirty.top;
            int r = (int) dirty.right + 1;
            int b = (int) dirty.bottom + 1;
            mDirtyAll.union(l, t, r, b);
            v.invalidate(l, t, r, b);
            onInvalidate(l, t, r, b);
        }
    }

    protected void onInvalidate(int l, int t, int r, int b) {
    }

    protected boolean onActionDown(View v, MotionEvent e) {
        // pen tip 3 picks the factory's tip from the tool that touched
        if (mPentip == 3) {
            // Finger touches get tip 2 with the stored bitmap, and any other tool type of the
            // first pointer gets tip 0.
            if (e.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
                mFactory.setPentip(2, mPen);
            } else {
                mFactory.setPentip(0);
            }
        }

        mLastX = e.getX();
        mLastY = e.getY();
        mFactory.moveTo(mLastX, mLastY, e.getPressure(), e.getEventTime());
        if (mTracing) {
            onSendTracing(v, e);
        }
        mDrawing = true;
        // Resets the stroke's accumulated area to the pixel under the down point before the first
        // invalidate adds to it.
        mDirtyAll.set((int) mLastX, (int) mLastY, (int) mLastX + 1, (int) mLastY + 1);
        invalidate(v, mFactory.getDirty(mDirty));
        return true;
    }

    protected boolean onActionMove(View v, MotionEvent e) {
        if (!mDrawing) {
            return true;
        }
        if (mFactory.getPentip() == 2) {
            // only the farthest point of the batch is added
            handEvent(e);
        } else {
            // Every batched historical sample is added in order before the current one, so no
            // intermediate point is dropped.
            for (int i = 0; i < e.getHistorySize(); ++i) {
                mFactory.lineTo(e.getHistoricalX(i), e.getHistoricalY(i), e.getHistoricalPressure(i), e.getHistoricalEventTime(i));
            }
            mFactory.lineTo(e.getX(), e.getY(), e.getPressure(), e.getEventTime());
            if (mTracing) {
                onSendTracing(v, e);
            }
        }
        invalidate(v, mFactory.getDirty(mDirty));
        return true;
    }

    protected boolean onActionUp(View v, MotionEvent e) {
        if (mDrawing) {
            // Replaying the move adds the up or cancel position as the stroke's last point.
            onActionMove(v, e);
        }
        // Only a stroke with content is reported; the factory is then rewound for the next stroke
        // and the full area it covered is repainted.
        if (!mFactory.isEmpty()) {
            onSendResult(v);
            mFactory.rewind();
            v.invalidate(mDirtyAll);
        }
        mDrawing = false;
        mDirtyAll.setEmpty();
        return true;
    }

    /**
     * Later moves are ignored and the next up skips the final move, but content already in the
     * factory is still reported on up.
     */
    protected void stopDrawing() {
        mDrawing = false;
    }

    protected boolean isDrawing() {
        return mDrawing;
    }

    protected void onSendTracing(View v, MotionEvent e) {
        if (mOnResultListener != null) {
            mOnResultListener.onResult(v, mFactory.getRenderer());
        }
        onTracing(v, e, mFactory);
    }

    protected void onTracing(View v, MotionEvent e, StrokesFactory factory) {
    }

    protected void onSendResult(View v) {
        if (mOnResultListener != null) {
            mOnResultListener.onResult(v, mFactory.getRenderer());
        }
        onResult(v, mFactory);
    }

    protected void onResult(View v, StrokesFactory factory) {
    }

    /**
     * Squared distance from the last added point, which is enough for comparing which sample is
     * farther.
     */
    private float distance(float x, float y) {
        float x1 = x - mLastX;
        float y1 = y - mLastY;
        return x1 * x1 + y1 * y1;
    }

    protected void handEvent(MotionEvent e) {
        int n = e.getHistorySize();
        // Starts with the current sample; a historical one replaces it only if strictly farther,
        // e.g. from (0,0) a history point (3,4) at 25 beats a current (1,1) at 2.
        float fmax = distance(e.getX(), e.getY());
        float tx = e.getX(), ty = e.getY(), tp = e.getPressure();
        long tm = e.getEventTime();
        for (int i = 0; i < n; i++) {
            float ftmp = distance(e.getHistoricalX(i), e.getHistoricalY(i));
            if (fmax < ftmp) {
                fmax = ftmp;
                tx = e.getHistoricalX(i);
                ty = e.getHistoricalY(i);
                tp = e.getHistoricalPressure(i);
                tm = e.getHistoricalEventTime(i);
            }
        }
        // The next batch is measured from this chosen point, not from the down position.
        mLastX = tx;
        mLastY = ty;
        mFactory.lineTo(tx, ty, tp, tm);
    }
}
