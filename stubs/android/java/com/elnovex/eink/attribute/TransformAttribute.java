/*
 * Stands in for the e-ink engine's transform attribute of a node or render item.
 */
package com.elnovex.eink.attribute;

import android.graphics.Matrix;

public class TransformAttribute {
    private final Matrix mValue;

    public TransformAttribute(Matrix value) {
        mValue = value;
    }

    public Matrix getValue() {
        return mValue;
    }
}
