/*
 * Stands in for the e-ink engine's viewmode attribute of a node or render item.
 */
package com.elnovex.eink.attribute;

public class ViewModeAttribute {
    private final int mValue;

    public ViewModeAttribute(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
