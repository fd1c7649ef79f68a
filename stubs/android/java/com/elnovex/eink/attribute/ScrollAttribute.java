/*
 * Stands in for the e-ink engine's scroll attribute of a node or render item.
 */
package com.elnovex.eink.attribute;

public class ScrollAttribute {
    private final float mValue;

    public ScrollAttribute(float value) {
        mValue = value;
    }

    public float getValue() {
        return mValue;
    }
}
