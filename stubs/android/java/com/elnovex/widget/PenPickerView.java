/*
 * Stands in for the e-ink SDK's pen picker panel: the five pens of the device (pencil, oil pen,
 * pen, brush, mark), one current, each set pen told to the manager's callback.
 */
package com.elnovex.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.elnovex.penpanel.PenManager;
import com.elnovex.penpanel.PenPanel;

public class PenPickerView extends View implements PenPanel {
    private static final String[] NAMES = { "pencil", "oilpen", "pen", "brush", "mark" };
    private final String mName;
    private final Pen[] mPens = new Pen[NAMES.length];
    private final Pen[] mDefaults = new Pen[NAMES.length];
    private int mCurrent;
    private Callback mCallback;

    public PenPickerView(Context context, String name) {
        super(context);
        mName = name;
        for (int i = 0; i < NAMES.length; i++) {
            mDefaults[i] = mPens[i] = pen(Color.BLACK, i + 1, NAMES[i]);
        }
    }

    private static Pen pen(final int color, final float width, final String name) {
        return new Pen() {
            public int getPenColor() {
                return color;
            }

            public float getPenWidth() {
                return width;
            }

            public String getPenName() {
                return name;
            }
        };
    }

    public int getPenCount() {
        return mPens.length;
    }

    public Pen getPen(int index) {
        return mPens[index];
    }

    public Pen getCurrentPen() {
        return mPens[mCurrent];
    }

    public int getCurrentPenIndex() {
        return mCurrent;
    }

    public void setCurrentPen(int index) {
        mCurrent = index;
        onPenChanged(getContext(), mPens[index]);
    }

    public void setPen(int index, Pen pen) {
        mPens[index] = pen(pen.getPenColor(), pen.getPenWidth(), NAMES[index]);
        if (index == mCurrent) {
            onPenChanged(getContext(), mPens[index]);
        }
    }

    public void setDefault(int index, Pen pen) {
        mDefaults[index] = pen(pen.getPenColor(), pen.getPenWidth(), NAMES[index]);
    }

    public int indexOfPen(Pen pen) {
        for (int i = 0; i < mPens.length; i++) {
            if (mPens[i].getPenName().equals(pen.getPenName())) {
                return i;
            }
        }
        return -1;
    }

    public String getPenPanelName() {
        return mName;
    }

    public boolean isCustomUi() {
        return false;
    }

    public boolean onAdded(PenManager manager, Callback callback) {
        mCallback = callback;
        return true;
    }

    public void show(Context context, Intent intent) {
        setVisibility(VISIBLE);
    }

    public void hide(Context context) {
        setVisibility(GONE);
    }

    public boolean onPenChanged(Context context, Pen pen) {
        if (mCallback == null) {
            return false;
        }
        mCallback.sendPenChanged(context, pen);
        return true;
    }

    public Pen[] getAll() {
        return mPens.clone();
    }
}
