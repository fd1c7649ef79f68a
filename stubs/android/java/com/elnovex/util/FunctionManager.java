/*
 * Stands in for the e-ink device's status-bar function service: keeps whether the pen icon is
 * shown, and which icon.
 */
package com.elnovex.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

public final class FunctionManager {
    private static FunctionManager sInstance;
    private BitmapDrawable mPenIcon;

    public static FunctionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FunctionManager();
        }
        return sInstance;
    }

    public void requestPen(Context context, BitmapDrawable icon, boolean visible) {
        mPenIcon = visible ? icon : null;
    }

    /** The pen icon shown in the status bar, null when hidden. */
    public BitmapDrawable getPenIcon() {
        return mPenIcon;
    }
}
