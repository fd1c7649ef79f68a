/*
 * Chainable page settings; unlike the library's GuidePage it holds no highlights, and Controller
 * never plays exitAnimation.
 */
package com.app.hubert.guide.model;

import android.view.animation.Animation;

import com.app.hubert.guide.listener.OnLayoutInflatedListener;

/** Stands in for NewbieGuide's (com.app.hubert) guide page: a layout over the screen. */
public class GuidePage {
    public int layoutRes;
    public boolean everywhereCancelable = true;
    public OnLayoutInflatedListener onLayoutInflatedListener;
    public Animation enterAnimation, exitAnimation;

    public static GuidePage newInstance() {
        return new GuidePage();
    }

    public GuidePage setEverywhereCancelable(boolean cancelable) {
        everywhereCancelable = cancelable;
        return this;
    }

    public GuidePage setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
        return this;
    }

    public GuidePage setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        onLayoutInflatedListener = listener;
        return this;
    }

    public GuidePage setEnterAnimation(Animation animation) {
        enterAnimation = animation;
        return this;
    }

    public GuidePage setExitAnimation(Animation animation) {
        exitAnimation = animation;
        return this;
    }
}
