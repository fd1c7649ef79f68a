/*
 * Stands in for the e-ink SDK's selection handle: its position code (2 the lower right corner,
 * 9 the selection itself), its area and its drawable.
 */
package com.elnovex.widget.ui.shape;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class SelectionItem {
    public int mPosition;
    private final Rect mBounds;
    private final Drawable mDrawable;

    public SelectionItem(int position, Rect bounds, Drawable drawable) {
        mPosition = position;
        mBounds = bounds;
        mDrawable = drawable;
        drawable.setBounds(bounds);
    }

    public boolean intersectsItem(float x, float y) {
        return mBounds.contains((int) x, (int) y);
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public boolean isPersistent() {
        return mPosition == 9;
    }
}
