/*
 * Stands in for the e-ink SDK's exported ink: one stroke of a pennable layout.
 */
package com.elnovex.widget;

import com.elnovex.epen.StrokesRenderer;

public class ExportData {
    private final StrokesRenderer mStroke;

    public ExportData(StrokesRenderer stroke) {
        mStroke = stroke;
    }

    public StrokesRenderer getStroke() {
        return mStroke;
    }
}
