/*
 * Sets up a first-use guide: with() starts a Builder whose setters each store one value and return
 * the builder for chaining, and show() passes the whole builder to a new Controller, calls its
 * show and returns that controller.
 */
package com.app.hubert.guide;

import android.app.Activity;

import com.app.hubert.guide.core.Controller;
import com.app.hubert.guide.listener.OnGuideChangedListener;
import com.app.hubert.guide.listener.OnPageChangedListener;
import com.app.hubert.guide.model.GuidePage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for NewbieGuide (com.app.hubert, not served): a first-use guide of pages laid over the
 * activity, shown under a label at most showCounts times (counted in the "NewbieGuide" preferences)
 * unless alwaysShow.
 */
public class NewbieGuide {
    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        public final Activity activity;
        public String label = "";
        public int showCounts = 1;
        public boolean alwaysShow;
        public OnGuideChangedListener onGuideChangedListener;
        public OnPageChangedListener onPageChangedListener;
        public final List<GuidePage> pages = new ArrayList<>();

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setOnGuideChangedListener(OnGuideChangedListener listener) {
            onGuideChangedListener = listener;
            return this;
        }

        public Builder setOnPageChangedListener(OnPageChangedListener listener) {
            onPageChangedListener = listener;
            return this;
        }

        public Builder setShowCounts(int counts) {
            showCounts = counts;
            return this;
        }

        public Builder alwaysShow(boolean always) {
            alwaysShow = always;
            return this;
        }

        public Builder addGuidePage(GuidePage page) {
            pages.add(page);
            return this;
        }

        public Controller show() {
            Controller controller = new Controller(this);
            controller.show();
            return controller;
        }
    }
}
