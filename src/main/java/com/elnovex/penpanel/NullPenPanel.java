/*
 * Supplies a do-nothing pen panel holding one fixed pen, black with width 1. Queries always report
 * that single pen at index 0, and the setters, show, hide and onAdded change nothing.
 */
package com.elnovex.penpanel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

final class NullPenPanel implements PenPanel  {

    /**
     * The one pen returned by every getter, whatever index is asked for.
     */
    private final Pen defaultPen = new Pen() {

        @Override
        public int getPenColor() {
            return Color.BLACK;
        }

        @Override
        public float getPenWidth() {
            return 1f;
        }

        @Override
        public String getPenName() {
            return "NullPen";
        }
    };

    private final Pen[] all = { defaultPen };

    public NullPenPanel() {
    }

    @Override
    public int getPenCount() {
        return 1;
    }

    @Override
    public Pen getPen(int index) {
        // The index is ignored, so any value, even out of range, yields the default pen.
        return defaultPen;
    }

    @Override
    public Pen getCurrentPen() {
        return defaultPen;
    }

    @Override
    public int getCurrentPenIndex() {
        return 0;
    }

    @Override
    public void setCurrentPen(int index) {
    }

    @Override
    public void setPen(int index, Pen pen) {
    }

    @Override
    public void setDefault(int index, Pen pen) {
    }

    @Override
    public int indexOfPen(Pen pen) {
        return 0;
    }

    @Override
    public String getPenPanelName() {
        return "NullPenPanel";
    }

    @Override
    public boolean isCustomUi() {
        return false;
    }

    @Override
    public boolean onAdded(PenManager pen, Callback callback) {
        return false;
    }

    @Override
    public void show(Context context, Intent intent) {
    }

    @Override
    public void hide(Context context) {
    }

    @Override
    public boolean onPenChanged(Context context, Pen pen) {
        return false;
    }

    @Override
    public Pen[] getAll() {
        // Returns the field's array itself, which holds only the default pen.
        return all;
    }

}
