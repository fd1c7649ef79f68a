/*
 * Stands in for the e-ink SDK's drawables by name: each a plain 24 x 24 handle.
 */
package com.elnovex.widget.ui.shape.resource;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class ResourceManager {
    private static final ResourceManager DEFAULT = new ResourceManager();

    public static ResourceManager getDefault() {
        return DEFAULT;
    }

    public Drawable getDrawable(String name) {
        ShapeDrawable d = new ShapeDrawable(new OvalShape());
        d.setIntrinsicWidth(24);
        d.setIntrinsicHeight(24);
        return d;
    }
}
