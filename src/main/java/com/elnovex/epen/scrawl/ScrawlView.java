/*
 * Hosts a ScrawlBoard in a View: touches and drawing go to the board, while the view sizes itself
 * and fits the strokes according to the board's content mode. onMeasure and every stroke or
 * content-mode change set mNeedLayout. The next onDraw then computes a fitting matrix from the
 * measured size and padding before the board draws. Stroke and eraser widths are scaled by the
 * display density on the way in and back out. Strokes can be loaded from and saved to files with
 * SimpleStrokesBuilder, and color, width, content mode and strokes survive instance-state saves
 * through SavedState.
 */
package com.elnovex.epen.scrawl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.elnovex.eink.builder.dom.SimpleStrokesBuilder;
import com.elnovex.epen.Libraries;
import com.elnovex.epen.StrokesFactory;
import com.elnovex.epen.StrokesRenderer;

import java.io.IOException;

public class ScrawlView extends View implements Scrawl {

    private static final String TAG = "ScrawlView";

    /**
     * Created in init by every constructor, so it is non-null after construction.
     */
    private ScrawlBoard mScrawlBoard;
    /**
     * Consumed and cleared by reLayoutRender on the next onDraw.
     */
    private boolean mNeedLayout = true;
    /**
     * Display density used to convert widths. It must be set before setStrokeWidth is first
     * called, or the width would be multiplied by zero.
     */
    private float mDensity;

    public ScrawlView(Context context) {
        super(context);
        init();
    }

    public ScrawlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScrawlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        Context context = getContext();
        // Libraries.install runs before the board is created.
        Libraries.install(context);
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        mDensity = outMetrics.density;
        mScrawlBoard = new ScrawlBoard(true, 3);
        mScrawlBoard.setPentip(3, ScrawlBoard.getDefaultHandPen(context));
        // These go through this class's setters, so the width of 2 is stored on the board as
        // 2×density pixels.
        setColor(Color.BLACK);
        setStrokeWidth(2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Forwards the new size to the board; the fitting matrix itself is recomputed in onDraw.
        mScrawlBoard.setSizeChanged(w, h);
    }

    private void reLayoutRender() {
        if (mNeedLayout) {
            // The flag is cleared first, so this runs once per measure or stroke change, even when
            // no matrix results.
            mNeedLayout = false;
            int contentMode = mScrawlBoard.getContentMode();
            RectF b = mScrawlBoard.computeBounds(null, true);
            int specw = getMeasuredWidth();
            int spech = getMeasuredHeight();
            Rect pad = new Rect(getPaddingLeft(),
                                getPaddingTop(),
                                getPaddingRight(),
                                getPaddingBottom());
            // A null matrix leaves the board's current transform in place.
            Matrix matrix = ScrawlUtils.measure(specw, spech, pad, b, contentMode);
            if (matrix != null) {
                mScrawlBoard.setTransform(matrix);
                // With bit 0x1000 the board is asked to apply the transform to its strokes.
                if ((contentMode & 0x1000) != 0) {
                    mScrawlBoard.applyTransform();
                }
            }
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modew = MeasureSpec.getMode(widthMeasureSpec);
        int modeh = MeasureSpec.getMode(heightMeasureSpec);
        RectF b = mScrawlBoard.computeBounds(null, true);
        int contentMode = mScrawlBoard.getContentMode();
        // Both sizes exact, or no strokes, falls back to the default View measurement. With no
        // strokes it returns before setting mNeedLayout, so no relayout happens.
        if ((modew == MeasureSpec.EXACTLY && modeh == MeasureSpec.EXACTLY) || b.isEmpty()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (b.isEmpty()) {
                return;
            }
        } else {
            // Summed padding per axis is passed where the helpers take a single leading padding.
            int padw = getPaddingLeft() + getPaddingRight();
            int padh = getPaddingTop() + getPaddingBottom();
            int realw = (int)ScrawlUtils.measureWidth(widthMeasureSpec, padw, b, contentMode);
            int realh = (int)ScrawlUtils.measureHeight(heightMeasureSpec, padh, b, contentMode);
            RectF sb = b;
            // An exact width narrower than the content shrinks the height by the same ratio.
            // Example: exact 300, content width 600, content height 400 gives height 400 × 0.5 =
            // 200.
            if (modew == MeasureSpec.EXACTLY && modeh != MeasureSpec.EXACTLY) {
                float w = ScrawlUtils.getWidth(0, padw, sb, contentMode);
                if (w > realw) {
                    realh = (int)(realh * (realw / w));
                }
            } else if (modeh == MeasureSpec.EXACTLY && modew != MeasureSpec.EXACTLY) {
                float h = ScrawlUtils.getHeight(0, padh, sb, contentMode);
                if (h > realh) {
                    realw = (int)(realw * (realh / h));
                }
            } else if (modew != MeasureSpec.EXACTLY && modeh != MeasureSpec.EXACTLY) {
                // With neither side exact and bit 8 clear, both sides shrink by the smaller of the
                // two ratios, keeping the aspect.
                if ((contentMode & 8) == 0) {
                    float ssx = 1;
                    float ssy = 1;
                    float w = ScrawlUtils.getWidth(0, padw, sb, contentMode);
                    if (w > realw) {
                        ssx = realw / w;
                    }
                    float h = ScrawlUtils.getHeight(0, padh, sb, contentMode);
                    if (h > realh) {
                        ssy = realh / h;
                    }
                    if (ssx != 1 || ssy != 1) {
                        final float ss = (ssx > ssy) ? ssy : ssx;
                        // The compound assignment truncates back to int.
                        realw *= ss;
                        realh *= ss;
                    }
                }
            }
            setMeasuredDimension(realw, realh);
        }
        // The layout flag is set only after a size was measured for non-empty content.
        mNeedLayout = true;
    }

    @Override
    public void setContentMode(int contentMode) {
        mScrawlBoard.setContentMode(contentMode);
        // Refitting waits until onDraw, which invalidate triggers.
        mNeedLayout = true;
        invalidate();
    }

    /**
     * Clears once the file is read, so the file replaces the current strokes and a failed read
     * keeps them. The changed flag is cleared after adding, so the loaded strokes count as unmodified.
     */
    public void load(String filename) throws IOException {
        SimpleStrokesBuilder ssb = new SimpleStrokesBuilder();
        RectF canvasRect = new RectF();
        StrokesRenderer[] r = ssb.load(filename, canvasRect);
        mScrawlBoard.clear();
        // This class's addStrokes is used so mNeedLayout is set too.
        addStrokes(r, canvasRect);
        mScrawlBoard.setDataChanged(false);
        invalidate();
    }

    public void save(String filename) throws IOException {
        SimpleStrokesBuilder ssb = new SimpleStrokesBuilder();
        // The saved canvas rectangle is the view's current size starting at 0,0.
        final RectF canvasRectF = new RectF(0, 0, getWidth(), getHeight());
        ssb.save(filename, canvasRectF, getAllStrokes());
    }

    @Override
    public int getColor() {
        return mScrawlBoard.getColor();
    }

    @Override
    public void setColor(int color) {
        mScrawlBoard.setColor(color);
    }

    @Override
    public float getStrokeWidth() {
        // The board holds pixels, so dividing by density returns the unit that setStrokeWidth
        // takes.
        return mScrawlBoard.getStrokeWidth() / mDensity;
    }

    @Override
    public void setStrokeWidth(float width) {
        mScrawlBoard.setStrokeWidth(mDensity * width);
    }

    @Override
    public HandwritingEventListener getHandwritingEventListener() {
        return mScrawlBoard.getHandwritingEventListener();
    }

    @Override
    public void setHandwritingEventListener(HandwritingEventListener l) {
        mScrawlBoard.setHandwritingEventListener(l);
    }

    @Override
    public StrokesRenderer[] getAllStrokes() {
        return mScrawlBoard.getAllStrokes();
    }

    @Override
    public void addStrokes(StrokesRenderer[] strokesRenderers) {
        mScrawlBoard.addStrokes(strokesRenderers);
        // Stroke additions here mark the layout stale but do not invalidate; the caller triggers
        // the redraw.
        mNeedLayout = true;
    }

    @Override
    public void addStrokes(StrokesRenderer[] strokesRenderers, RectF canvasRect) {
        mScrawlBoard.addStrokes(strokesRenderers, canvasRect);
        mNeedLayout = true;
    }

    public void addStrokes(StrokesRenderer[] strokesRenderers, Matrix matrix) {
        mScrawlBoard.addStrokes(strokesRenderers, matrix);
        mNeedLayout = true;
    }

    @Override
    public int stopCurrentStroke() {
        return mScrawlBoard.stopCurrentStroke();
    }

    @Override
    public void clear() {
        mScrawlBoard.clear();
        invalidate();
    }

    @Override
    public void dispose() {
        mScrawlBoard.dispose();
    }

    public final int getContentMode() {
        return mScrawlBoard.getContentMode();
    }

    public Bitmap export(boolean cutBlankEdge) {
        final Rect bounds;
        if (cutBlankEdge) {
            // The board fills a new Rect with its bounds, so only that area is exported. Otherwise
            // the area is the full view.
            bounds = mScrawlBoard.getBounds(new Rect());
        } else {
            bounds = new Rect(0, 0, getWidth(), getHeight());
        }
        return mScrawlBoard.exportBitmap(bounds);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The layout runs before drawing so the board draws with a transform fitted to the latest
        // measurement.
        if (mNeedLayout) {
            reLayoutRender();
        }
        mScrawlBoard.draw(canvas);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mScrawlBoard.onTouch(this, event);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchRestoreInstanceState(container);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The restored state is cast to SavedState, which onSaveInstanceState always produces.
        SavedState savedState = (SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setColor(savedState.mColor);
        // The saved width was read through getStrokeWidth, already divided by density, so the
        // setter's multiplication restores the same pixel width.
        setStrokeWidth(savedState.mWidth);
        setContentMode(savedState.mContentMode);
        // The saved strokes are added to whatever the board already holds; nothing is cleared
        // first.
        addStrokes(savedState.mStrokes);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.mColor = getColor();
        savedState.mWidth = getStrokeWidth();
        savedState.mStrokes = getAllStrokes();
        savedState.mContentMode = getContentMode();
        return savedState;
    }

    /**
     * The saved state stores the color, stroke width, content mode and strokes
     * (the user's settings at {@link #onSaveInstanceState()}).
     */
    static class SavedState extends BaseSavedState {
        int mColor;
        float mWidth;
        int mContentMode;
        Matrix mMatrix;
        StrokesRenderer[] mStrokes;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Fields are read in the exact order writeToParcel writes them; any change to one must be
         * mirrored in the other.
         */
        private SavedState(Parcel in) {
            super(in);
            mColor = in.readInt();
            mWidth = in.readFloat();
            mContentMode = in.readInt();
            // The stroke count comes first, then each stroke is rebuilt by StrokesFactory.
            int length = in.readInt();
            mStrokes = new StrokesRenderer[length];
            for (int i = 0; i < length; i++) {
                mStrokes[i] = StrokesFactory.createFromParcel(in);
            }
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(mColor);
            out.writeFloat(mWidth);
            out.writeInt(mContentMode);
            // Writes the count that the Parcel constructor reads to size its array.
            out.writeInt(mStrokes.length);
            for (StrokesRenderer strokesRenderer : mStrokes) {
                strokesRenderer.writeToParcel(out, flags);
            }
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    public float getEraserWidth() {
        // Uses the same density conversion as the stroke width.
        return mScrawlBoard.getEraserWidth() / mDensity;
    }

    @Override
    public void setEraserWidth(float width) {
        mScrawlBoard.setEraserWidth(mDensity * width);
    }

    @Override
    public int getPentip() {
        return mScrawlBoard.getPentip();
    }

    @Override
    public void setPentip(int pentip) {
        mScrawlBoard.setPentip(pentip);
    }

    @Override
    public void setPentip(int pentip, Bitmap cursor) {
        mScrawlBoard.setPentip(pentip, cursor);
    }

    public final void setReadonly(boolean readonly) {
        // Read-only is stored on the board as the inverse of editable.
        mScrawlBoard.setEditable(!readonly);
    }

    public final boolean isReadOnly() {
        return !mScrawlBoard.isEditable();
    }

    public final boolean isDataChanged() {
        return mScrawlBoard.isDataChanged();
    }

    public final boolean isEmpty() {
        return mScrawlBoard.isEmpty();
    }

    public final int size() {
        return mScrawlBoard.size();
    }

    public final void setDataChanged(boolean dataChanged) {
        mScrawlBoard.setDataChanged(dataChanged);
    }

    /**
     * Sets the drawing cache flags and redraws the view.
     */
    public void setCacheFlags(int cacheFlags) {
        mScrawlBoard.setCacheFlags(cacheFlags);
        invalidate();
    }

    public RectF getCanvasRectF() {
        // Returns null only when the board has not been created.
        if(mScrawlBoard != null)
            return mScrawlBoard.getCanvasRectF();
        return null;
    }
}
