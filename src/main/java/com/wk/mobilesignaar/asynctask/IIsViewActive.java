package com.wk.mobilesignaar.asynctask;

/** Asked before the result is delivered: false drops it (the screen is gone). */
public interface IIsViewActive {
    boolean isViewActive();
}
