package com.wk.mobilesignaar.asynctask;

/** Runs on the main thread before the background work. */
public interface IPreExecute {
    void onPreExecute();
}
