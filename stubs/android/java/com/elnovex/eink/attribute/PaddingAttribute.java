/*
 * Stands in for the e-ink engine's padding attribute of a node or render item.
 */
package com.elnovex.eink.attribute;

import android.graphics.RectF;

public class PaddingAttribute {
    private final RectF mValue;

    public PaddingAttribute(RectF value) {
        mValue = value;
    }

    public RectF getValue() {
        return mValue;
    }
}
