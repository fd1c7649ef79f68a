package com.wk.mobilesignaar.asynctask;

/** Lets the background work report its progress. */
public interface IPublishProgress<Progress> {
    void showProgress(Progress... values);
}
