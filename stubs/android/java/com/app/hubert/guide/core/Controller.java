/*
 * Counts showings per label in SharedPreferences and puts each page's inflated layout in a
 * full-screen layer on the decor view; unlike the library, it draws no highlight areas.
 */
package com.app.hubert.guide.core;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.model.GuidePage;

/** Stands in for NewbieGuide's (com.app.hubert) controller: shows a page over the activity, removes the guide. */
public class Controller {
    private final NewbieGuide.Builder builder;
    private FrameLayout layer;

    public Controller(NewbieGuide.Builder builder) {
        this.builder = builder;
    }

    public void show() {
        SharedPreferences sp = builder.activity.getSharedPreferences("NewbieGuide", 0);
        int shown = sp.getInt(builder.label, 0);
        if ((!builder.alwaysShow && shown >= builder.showCounts) || builder.pages.isEmpty()) {
            return;
        }
        sp.edit().putInt(builder.label, shown + 1).apply();
        layer = new FrameLayout(builder.activity);
        ((ViewGroup) builder.activity.getWindow().getDecorView()).addView(layer,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showPage(0);
        if (builder.onGuideChangedListener != null) {
            builder.onGuideChangedListener.onShowed(this);
        }
    }

    public void showPage(int position) {
        if (layer == null) {
            return;
        }
        GuidePage page = builder.pages.get(position);
        layer.removeAllViews();
        View view = LayoutInflater.from(builder.activity).inflate(page.layoutRes, layer, false);
        layer.addView(view);
        if (page.everywhereCancelable) {
            layer.setOnClickListener(v -> remove());
        }
        if (page.enterAnimation != null) {
            view.startAnimation(page.enterAnimation);
        }
        if (page.onLayoutInflatedListener != null) {
            page.onLayoutInflatedListener.onLayoutInflated(view, this);
        }
        if (builder.onPageChangedListener != null) {
            builder.onPageChangedListener.onPageChanged(position);
        }
    }

    public void remove() {
        if (layer == null) {
            return;
        }
        ((ViewGroup) layer.getParent()).removeView(layer);
        layer = null;
        if (builder.onGuideChangedListener != null) {
            builder.onGuideChangedListener.onRemoved(this);
        }
    }
}
