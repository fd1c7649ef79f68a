/*
 * Keeps a static list of live activities so a caller can finish them all at once; screens register
 * with addActivity and unregister with removeActivity.
 */
package com.tellafen.identity.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The identity flow's open screens, to close them all when the flow ends.
 */
public class ActivityCollector {
    private static final List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static void finishAll() {
        // Iterating a copy keeps the loop valid if removeActivity runs while it goes.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
