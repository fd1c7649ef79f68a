/*
 * Routes pen queries and show or hide requests for named pen panels to the matching PenPanel. A
 * single lazily created instance keeps a name-to-panel map and a cached current panel. Each query
 * first calls ensureCurrentPencilbox to select the panel for the name, falling back to a default
 * chosen at construction. When PenUtilsOld is valid, requests go to it and the default is a
 * PenPanelOld. Otherwise showing adds a PenPickerView, registers the click receiver and builds a
 * shared icon, and hiding the last panel releases these.
 */
package com.elnovex.penpanel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.elnovex.epen.R;
import com.elnovex.util.FunctionManager;
import com.elnovex.util.PenUtilsOld;
import com.elnovex.utils.latest.Log;
import com.elnovex.widget.PenPickerView;

import java.util.HashMap;

public final class PenManager {

    public static final String ACTION_PEN_SELECT = "com.elnovex.SWITCHPENFINISH";
    public static final String ACTION_PENPANEL_CLICK = "com.elnovex.PENPANELCLICK";

    private static PenManager instance;

    /**
     * Panels added through requestPen, keyed by name; when it becomes empty the receiver and icon
     * are released.
     */
    private final HashMap<String, PenPanel> boxes = new HashMap<String, PenPanel>();
    private final PenPanelOld oldPenPanel;
    private final PenPanel defaultPanel;
    /**
     * Panel for the most recently resolved name; set to null on a hide.
     */
    private PenPanel current;

    public final IntentFilter penPanelIntentFilter = new IntentFilter(
            ACTION_PENPANEL_CLICK);

    /**
     * Static, so one icon is shared by all panels; it is built on a show when absent and recycled
     * once no panel remains.
     */
    private static BitmapDrawable mPenIcon;

    public final BroadcastReceiver defPenPanelChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_PENPANEL_CLICK)) {
                // Forwards each panel-click broadcast to whichever panel is current when it
                // arrives.
                PenManager.this.current.show(context, intent);
            }
        }
    };

    /**
     * Given to each panel on onAdded; a pen change a panel reports becomes an ACTION_PEN_SELECT
     * broadcast.
     */
    private final PenPanel.Callback callback = new PenPanel.Callback() {

        @Override
        public void sendPenChanged(Context context, PenPanel.Pen pen) {
            PenManager.sendPenChangedBroadcast(context);
        }

    };

    PenManager() {
        if (PenUtilsOld.isValid()) {
            oldPenPanel = new PenPanelOld();
            defaultPanel = oldPenPanel;
        } else {
            defaultPanel = new NullPenPanel();
            oldPenPanel = null;
        }
    }

    public static PenManager getInstance() {
        if (instance == null) {
            instance = new PenManager();
        }

        return instance;
    }

    public PenPanel getPencilbox(String penpanelName) {
        ensureCurrentPencilbox(penpanelName);
        return current;
    }

    public void requestPen(Context context, PenPanel box, boolean visible) {
        // Only notifies the panel; it is not put in the name map, so lookups by name will not
        // return it.
        box.onAdded(this, callback);
    }

    public void requestPen(Context context, String penpanelName, boolean visible) {
        if (oldPenPanel != null) {
            // With the old utility valid, visibility is delegated to it and no receiver, icon or
            // panel is managed here.
            PenUtilsOld.requestPen(penpanelName, visible);

        } else if (context != null) {

            if (visible) {
                if (mPenIcon == null) {
                    Bitmap icon = BitmapFactory.decodeResource(
                            context.getResources(), R.drawable.ic_sysbar_pen);

                    mPenIcon = new BitmapDrawable(context.getResources(), icon);
                }
                context.registerReceiver(defPenPanelChangedReceiver,
                        penPanelIntentFilter);
                Log.d("TAG", "register receiver: " + defPenPanelChangedReceiver);

                add(penpanelName, new PenPickerView(context, penpanelName));
            } else {
                PenPanel hidden = boxes.remove(penpanelName);
                if (hidden != null) {
                    hidden.hide(context);
                }

                // Once no panel remains, the click receiver and the shared icon are released.
                if (boxes.isEmpty()) {
                    context.unregisterReceiver(defPenPanelChangedReceiver);
                }

                if (boxes.isEmpty() && mPenIcon != null) {
                    Bitmap mIcon = mPenIcon.getBitmap();
                    if (mIcon != null) {
                        mIcon.recycle();
                    }
                    mPenIcon = null;
                }

                boxes.remove(penpanelName);
                Log.d("requestPen", "set current = null");
                current = null;
            }

            // The system pen request that follows stays on while this call shows a panel or any
            // panel remains in the map.
            Log.d("requestPen", "package:" + penpanelName + ", visible="
                    + visible);
            // On the last hide, mPenIcon is null at this point.
            FunctionManager.getInstance(context).requestPen(context, mPenIcon,
                    visible || !boxes.isEmpty());
            // After a hide the name is gone from the map, so this resolves to the default panel.
            ensureCurrentPencilbox(penpanelName);
        }
    }

    public int getPenCount(String penpanelName) {
        ensureCurrentPencilbox(penpanelName);
        return current.getPenCount();
    }

    public PenPanel.Pen getPen(String pencilboxName, int index) {
        ensureCurrentPencilbox(pencilboxName);
        return current.getPen(index);
    }

    public PenPanel.Pen getCurrentPen(String pencilboxName) {
        ensureCurrentPencilbox(pencilboxName);
        return current.getCurrentPen();
    }

    public int getCurrentPenIndex(String pencilboxName) {
        ensureCurrentPencilbox(pencilboxName);
        return current.getCurrentPenIndex();
    }

    public void setCurrentPen(String pencilboxName, int index) {
        ensureCurrentPencilbox(pencilboxName);
        current.setCurrentPen(index);
    }

    public void setPen(String pencilboxName, int index, PenPanel.Pen pen) {
        ensureCurrentPencilbox(pencilboxName);
        current.setPen(index, pen);
    }

    public void setDefault(String pencilboxName, int index, PenPanel.Pen pen) {
        ensureCurrentPencilbox(pencilboxName);
        current.setDefault(index, pen);
    }

    public PenPanel.Pen[] getAllPen(String pencilboxName) {
        ensureCurrentPencilbox(pencilboxName);
        return current.getAll();
    }

    public static void sendPenChangedBroadcast(Context context) {
        context.sendBroadcast(new Intent(ACTION_PEN_SELECT));
    }

    public static void registerPenChangedReceiver(Context context,
            BroadcastReceiver r) {
        context.registerReceiver(r, new IntentFilter(ACTION_PEN_SELECT));
    }

    public static void unregisterPenChangedReceiver(Context context,
            BroadcastReceiver r) {
        context.unregisterReceiver(r);
    }

    private void add(String penpanelName, PenPanel penpanel) {
        boxes.put(penpanelName, penpanel);
        penpanel.onAdded(this, callback);
    }

    private void ensureCurrentPencilbox(String penpanelName) {
        // A fresh lookup happens when the requested name differs from the cached panel's name;
        // penpanelName must not be null once current is set, since equals is called on it.
        if (current == null || !penpanelName.equals(current.getPenPanelName())) {
            current = boxes.get(penpanelName);

            if (current == null) {
                current = defaultPanel;
            }
        }

        // The old panel serves every name, so it is pointed at the requested name before use.
        if (current == oldPenPanel) {
            oldPenPanel.setPenPanelName(penpanelName);
        }
    }
}
