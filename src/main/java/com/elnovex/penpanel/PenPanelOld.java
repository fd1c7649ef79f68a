/*
 * Adapts the PenUtilsOld utility to the PenPanel interface for the panel whose name PenManager
 * sets before each use. Its own Pen getters read the current pen live from the utility.
 * getCurrentPen copies width and colour into fields and returns an inner pen that keeps reporting
 * that snapshot. getPen, getAll and getPenPanelName return null.
 */
package com.elnovex.penpanel;

import android.content.Context;
import android.content.Intent;

import com.elnovex.util.PenUtilsOld;

public final class PenPanelOld implements PenPanel, PenPanel.Pen {

    public static final String[] DEF_PEN_NAME = { "builtin-pencil",
            "builtin-oilpen", "builtin-pen", "builtin-brush", "builtin-mark" };

    private String name;

    private float width;
    private int color;

    /**
     * Colour and width are those captured by the last getCurrentPen call; only the name is read
     * live.
     */
    private final Pen current = new Pen() {

        @Override
        public int getPenColor() {
            return color;
        }

        @Override
        public float getPenWidth() {
            return width;
        }

        @Override
        public String getPenName() {
            return PenPanelOld.this.getPenName();
        }
    };

    @Override
    public boolean onAdded(PenManager pen, Callback callback) {
        return false;
    }

    public void setPenPanelName(String pencilboxName) {
        this.name = pencilboxName;
    }

    @Override
    public int getPenColor() {
        return PenUtilsOld.getCurrentPenColor(name);
    }

    @Override
    public float getPenWidth() {
        return PenUtilsOld.getCurrentPenWidth(name);
    }

    @Override
    public String getPenName() {
        // The utility's current index must be within 0..4 to pick one of the five built-in names.
        return DEF_PEN_NAME[PenUtilsOld.getCurrentPen(name)];
    }

    @Override
    public int getPenCount() {
        return PenUtilsOld.getPenCount(name);
    }
    

    @Override
    public Pen getPen(int index) {
        return null;
    }

    @Override
    public Pen getCurrentPen() {
        this.width = PenUtilsOld.getCurrentPenWidth(name);
        this.color = PenUtilsOld.getCurrentPenColor(name);
        return current;
    }

    @Override
    public int getCurrentPenIndex() {
        return PenUtilsOld.getCurrentPen(name);
    }

    @Override
    public void setCurrentPen(int index) {
        // The current colour and width are read and passed along with the new index.
        int c = PenUtilsOld.getCurrentPenColor(name);
        float w = PenUtilsOld.getCurrentPenWidth(name);
        PenUtilsOld.setCurrentPen(name, index, c, w);
    }

    @Override
    public void setPen(int index, Pen pen) {
        PenUtilsOld
                .setSinglePen(name, index, pen.getPenColor(), pen.getPenWidth());
    }

    @Override
    public void setDefault(int index, Pen pen) {
        // Writes exactly as setPen does.
        PenUtilsOld
                .setSinglePen(name, index, pen.getPenColor(), pen.getPenWidth());
    }

    @Override
    public int indexOfPen(Pen pen) {
        return 0;
    }

    @Override
    public String getPenPanelName() {
        // A null name never equals a requested name, so PenManager looks this panel up again and
        // renames it on each call.
        return null;
    }

    @Override
    public Pen[] getAll() {
        return null;
    }

    @Override
    public boolean isCustomUi() {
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
}
