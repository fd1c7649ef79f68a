package com.app.hubert.guide.listener;

import android.view.View;

import com.app.hubert.guide.core.Controller;

/** Stands in for NewbieGuide's (com.app.hubert) listener on a page's inflated layout. */
public interface OnLayoutInflatedListener {
    void onLayoutInflated(View view, Controller controller);
}
