/*
 * Stands in for the e-ink engine's solid background style.
 */
package com.elnovex.eink.style;

public class SolidBackground {
    private final int mColor;

    public SolidBackground(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }
}
