/*
 * Stands in for the e-ink SDK's overlay canvas: drawables shown over the ink, by layer.
 */
package com.elnovex.widget;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class InkCanvas {
    private final List<Drawable> mDrawables = new ArrayList<Drawable>();
    private final List<Integer> mLayers = new ArrayList<Integer>();

    public void addDrawable(int layer, Drawable drawable) {
        removeDrawable(drawable);
        mDrawables.add(drawable);
        mLayers.add(layer);
    }

    public void removeDrawable(Drawable drawable) {
        int i = mDrawables.indexOf(drawable);
        if (i >= 0) {
            mDrawables.remove(i);
            mLayers.remove(i);
        }
    }

    /** The drawables shown, in the order added. */
    public List<Drawable> getDrawables() {
        return new ArrayList<Drawable>(mDrawables);
    }
}
