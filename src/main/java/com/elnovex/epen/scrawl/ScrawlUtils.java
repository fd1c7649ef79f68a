/*
 * Static helpers that turn serialized stroke data into renderers, measure how much room the
 * strokes need, and build a matrix that fits them into a view. The bounds are computed from the
 * stroke outlines and drive the measure methods. measure then reads the contentMode bit flags to
 * choose translation and scaling. setContentMode chains these steps and can apply the resulting
 * matrix to the stroke data itself.
 */
package com.elnovex.epen.scrawl;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.elnovex.eink.builder.dom.SimpleStrokesBuilder;
import com.elnovex.epen.StrokesRenderer;

public final class ScrawlUtils {

    private static final String TAG = "ScrawlUtils";

    /**
     * Returns null for null or zero-length input, and otherwise whatever the builder returns.
     * canvasRect is handed to the builder together with the bytes.
     */
    public static StrokesRenderer[] load(byte[] in, RectF canvasRect) {
        StrokesRenderer[] r = null;
        if (in != null && in.length > 0) {
            SimpleStrokesBuilder ssb = new SimpleStrokesBuilder();
            r = ssb.load(in, canvasRect);
        }
        return r;
    }

    public static void load(ScrawlView v, byte[] in) {
        final RectF c = new RectF();
        // Emptiness is recorded before the strokes are added. The changed flag is reset only when
        // the view had nothing, so loading into an empty view does not count as an edit, while
        // loading on top of existing strokes keeps whatever flag addStrokes leaves.
        boolean empty = v.isEmpty();
        v.addStrokes(load(in, c), c);
        if (empty) {
            v.setDataChanged(false);
        }
    }

    public static RectF computeBounds(StrokesRenderer[] strokes, RectF bounds) {
        if (bounds == null) {
            bounds = new RectF();
        } else {
            // A bounds rectangle passed in is reused and emptied first, so its previous value
            // never leaks into the result.
            bounds.setEmpty();
        }
        RectF t = new RectF();
        for (StrokesRenderer r : strokes) {
            r.getOutline().computeBounds(t, false);
            // RectF.union replaces an empty rectangle with the first non-empty outline and skips
            // empty outlines. For example, outlines 10,10,50,30 and 40,20,80,60 give 10,10,80,60.
            // An empty array yields an empty rectangle.
            bounds.union(t);
        }
        return bounds;
    }

    public static float getWidth(int maxWidth, int paddingLeft, RectF bounds, int contentMode) {
        float w;
        // Bit 1, or padding beyond the content's left edge, means the content is shifted to start
        // at the padding. Example: bounds 20..120 with padding 8 gives 120 in mode 0 and 108 with
        // bit 1 set. Padding 30 in mode 0 gives 130.
        if ((contentMode & 1) != 0 || paddingLeft > bounds.left) {
            w = paddingLeft + bounds.width();
        } else {
            w = bounds.right;
        }
        // A maxWidth of 0 or less means no cap.
        if (maxWidth > 0) {
            if (w > maxWidth) {
                w = maxWidth;
            }
        }
        return w;
    }

    public static float getHeight(int maxHeight, int paddingTop, RectF bounds, int contentMode) {
        float h;
        // Uses the same rule as getWidth, applied to the top edge and height.
        if ((contentMode & 1) != 0 || paddingTop > bounds.top) {
            h = paddingTop + bounds.height();
        } else {
            h = bounds.bottom;
        }
        if (maxHeight > 0) {
            if (h > maxHeight) {
                h = maxHeight;
            }
        }
        return h;
    }

    public static float measureWidth(int measureSpec, int paddingLeft, RectF bounds, int contentMode) {
        final int mode = View.MeasureSpec.getMode(measureSpec);
        // AT_MOST and UNSPECIFIED both return the content-derived width with no cap, so only
        // EXACTLY returns the spec's size.
        if (mode == View.MeasureSpec.AT_MOST) {
            return getWidth(0, paddingLeft, bounds, contentMode);
        } else if (mode == View.MeasureSpec.UNSPECIFIED) {
            return getWidth(0, paddingLeft, bounds, contentMode);
        } else {
            return View.MeasureSpec.getSize(measureSpec);
        }
    }

    public static float measureHeight(int measureSpec, int paddingTop, RectF bounds, int contentMode) {
        final int mode = View.MeasureSpec.getMode(measureSpec);
        if (mode == View.MeasureSpec.AT_MOST) {
            return getHeight(0, paddingTop, bounds, contentMode);
        } else if (mode == View.MeasureSpec.UNSPECIFIED) {
            return getHeight(0, paddingTop, bounds, contentMode);
        } else {
            return View.MeasureSpec.getSize(measureSpec);
        }
    }

    public static Matrix measure(int dstWidth, int dstHeight, Rect padding, RectF bounds, int contentMode) {
        // Mode 0 or empty bounds returns null before any work, meaning no transform.
        if (contentMode != 0 && !bounds.isEmpty()) {
            final int padl = (padding == null) ? 0 : padding.left;
            final int padt = (padding == null) ? 0 : padding.top;
            final int padr = (padding == null) ? 0 : padding.right;
            final int padb = (padding == null) ? 0 : padding.bottom;
            float dx = 0, dy = 0, sx = 1, sy = 1, px = 0, py = 0;
            // Bit 1 always moves the bounds' top-left corner onto the padding corner. Otherwise
            // content is only pushed right or down when it overlaps the padding.
            if ((contentMode & 1) != 0) {
                dx = padl - bounds.left;
                dy = padt - bounds.top;
            } else {
                if (padl > bounds.left) {
                    dx = padl - bounds.left;
                }
                if (padt > bounds.top) {
                    dy = padt - bounds.top;
                }
            }
            // Bit 2 shrinks horizontally when content plus padding is wider than dstWidth.
            // Example: dst 200, padding 10 on each side, bounds 0..380 with bit 1: 10+380+10 = 400
            // > 200, so sx = 180/380 ≈ 0.474.
            if ((contentMode & 2) != 0 && dstWidth > 0) {
                float w = bounds.width();
                // When content is not moved and lies right of the padding, the gap from the
                // padding to the content counts as part of the width to fit.
                if ((contentMode & 1) == 0 && padl < bounds.left) {
                    w = bounds.right - padl;
                }
                if (padl + w + padr > dstWidth) {
                    sx = (dstWidth - padl - padr) / w;
                    px = padl;
                }
            }
            if ((contentMode & 4) != 0 && dstHeight > 0) {
                float h = bounds.height();
                if ((contentMode & 1) == 0 && padt < bounds.top) {
                    h = bounds.bottom - padt;
                }
                if (padt + h + padb > dstHeight) {
                    sy = (dstHeight - padt - padb) / h;
                    py = padt;
                }
            }
            final Matrix matrix;
            // Returns null when neither a shift nor a scale was needed.
            if (dx == 0 && dy == 0 && sx == 1 && sy == 1) {
                matrix = null;
            } else {
                matrix = new Matrix();
                // Without bit 8 both axes use the smaller factor around the padding corner,
                // keeping the aspect ratio. With bit 8 each axis scales separately; its pivot
                // stays 0 unless that axis shrinks.
                if ((contentMode & 8) == 0) {
                    final float ss = (sx > sy) ? sy : sx;
                    matrix.setScale(ss, ss, padl, padt);
                } else {
                    matrix.setScale(sx, sy, px, py);
                }
                // preTranslate runs the shift before the scale. In the example, x=0 moves to 10
                // and stays at 10, while x=380 moves to 390 and lands at 10+380×0.474 ≈ 190, the
                // right padding edge.
                matrix.preTranslate(dx, dy);
            }
            return matrix;
        }
        return null;
    }

    public static Matrix setContentMode(StrokesRenderer[] strokes, RectF canvasRect, int dstWidth, int dstHeight, Rect padding, int contentMode) {
        final Matrix m;
        RectF b = computeBounds(strokes, null);
        if (b.isEmpty()) {
            m = null;
        } else {
            // If the strokes lie wholly outside canvasRect, RectF.intersect leaves b unchanged.
            if (canvasRect != null && !canvasRect.isEmpty()) {
                b.intersect(canvasRect);
            }
            // The int casts truncate toward zero and right/bottom gain 1, so 10.7..50.2 becomes
            // 10..51.
            b.left = (int)b.left;
            b.top = (int)b.top;
            b.right = (int)b.right + 1;
            b.bottom = (int)b.bottom + 1;
            m = measure(dstWidth, dstHeight, padding, b, contentMode);
            // Bit 0x1000 bakes the matrix into every stroke's data.
            if (m != null && (contentMode & 0x1000) != 0) {
                applyTransform(strokes, m);
                return null; // reset, already applied
            }
        }
        return m;
    }

    public static void applyTransform(StrokesRenderer[] strokes, Matrix matrix) {
        for (StrokesRenderer r : strokes) {
            // Each stroke's data is handed the same matrix, in array order.
            r.getData().transform(matrix);
        }
    }

    private ScrawlUtils() {}
}
