/*
 * Stands in for the e-ink engine's bounds attribute of a node or render item.
 */
package com.elnovex.eink.attribute;

import android.graphics.RectF;

public class BoundsAttribute {
    private final RectF mValue;

    public BoundsAttribute(RectF value) {
        mValue = value;
    }

    public RectF getValue() {
        return mValue;
    }
}
