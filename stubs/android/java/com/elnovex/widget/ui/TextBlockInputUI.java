/*
 * Stands in for the e-ink SDK's text block input UI: its ink view and text cursor.
 */
package com.elnovex.widget.ui;

import com.elnovex.widget.InkView;

public class TextBlockInputUI {
    private final InkView mInkView;
    private Cursor mCursor;

    public TextBlockInputUI(InkView inkView) {
        mInkView = inkView;
    }

    public InkView getInkView() {
        return mInkView;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    public void setCursor(Cursor cursor) {
        mCursor = cursor;
    }
}
