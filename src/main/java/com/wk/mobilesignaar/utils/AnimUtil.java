/*
 * Wraps one float ValueAnimator and forwards its values and its end to optional listeners. Call
 * setValueAnimator first, then startAnimator. The listeners are read from the fields on each
 * frame, so they may be set before or after the animator is built.
 */
package com.wk.mobilesignaar.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

/**
 * A float animation with an update and an end listener.
 */
public class AnimUtil {
    private ValueAnimator valueAnimator;
    private UpdateListener updateListener;
    private EndListener endListener;

    public interface UpdateListener {
        void progress(float progress);
    }

    public interface EndListener {
        void endUpdate(Animator animator);
    }

    public AnimUtil setValueAnimator(float from, float to, long duration) {
        // Each call builds a fresh animator and replaces the one held before.
        valueAnimator = ValueAnimator.ofFloat(from, to);
        valueAnimator.setDuration(duration);
        // Checks updateListener on every frame, so one set later still takes effect; with none
        // set, frames are dropped.
        valueAnimator.addUpdateListener(a -> {
            if (updateListener != null) {
                updateListener.progress((Float) a.getAnimatedValue());
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (endListener != null) {
                    endListener.endUpdate(animation);
                }
            }
        });
        // Returns this so calls can chain into startAnimator().
        return this;
    }

    public void startAnimator() {
        // Before setValueAnimator has run, starting does nothing.
        if (valueAnimator != null) {
            valueAnimator.start();
        }
    }

    public void addUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    /**
     * Replaces any earlier end listener; only one is kept.
     */
    public void addEndListner(EndListener endListener) {
        this.endListener = endListener;
    }
}
