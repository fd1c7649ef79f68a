/*
 * Stands in for the e-ink engine's layout of a text block: the height of its lines.
 */
package com.elnovex.eink.render;

public class LayoutInfo {
    private final float mHeight;

    LayoutInfo(float height) {
        mHeight = height;
    }

    public float getHeight() {
        return mHeight;
    }
}
