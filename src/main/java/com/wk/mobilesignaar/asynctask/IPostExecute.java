package com.wk.mobilesignaar.asynctask;

/** Receives the background work's result on the main thread. */
public interface IPostExecute<Result> {
    void onPostExecute(Result result);
}
