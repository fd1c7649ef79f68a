package com.elnovex.penpanel;

import android.content.Context;
import android.content.Intent;

/**
 * A panel of pens the user picks from: its pens, the current one, and its UI.
 */
public interface PenPanel {
    int getPenCount();

    Pen getPen(int index);

    Pen getCurrentPen();

    int getCurrentPenIndex();

    void setCurrentPen(int index);

    void setPen(int index, Pen pen);

    void setDefault(int index, Pen pen);

    int indexOfPen(Pen pen);

    String getPenPanelName();

    boolean isCustomUi();

    /** Called when the manager takes the panel; the callback tells of pen changes. */
    boolean onAdded(PenManager manager, Callback callback);

    void show(Context context, Intent intent);

    void hide(Context context);

    boolean onPenChanged(Context context, Pen pen);

    Pen[] getAll();

    interface Pen {
        int getPenColor();

        float getPenWidth();

        String getPenName();
    }

    interface Callback {
        void sendPenChanged(Context context, Pen pen);
    }
}
