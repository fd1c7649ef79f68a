package com.elnovex.cache;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * An off-screen cache of a drawing: the callback draws the content in document coordinates and
 * hears which region needs a redraw; the transform maps document to view.
 */
public interface Cache {
    void invalidate(RectF rectF);

    void setMaxSize(int maxSize);

    void setCanvasSize(int width, int height);

    void draw(Canvas canvas);

    void setCallback(Callback callback);

    void setTransform(Transform transform);

    void setViewport(Rect visibleContent);

    void clear();

    void dispose();

    interface Callback {
        void onDraw(Canvas canvas);

        void onInvalidate(RectF dirty);
    }
}
