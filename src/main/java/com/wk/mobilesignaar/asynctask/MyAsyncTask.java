/*
 * Wraps AsyncTask so that each stage is a callback kept in a Builder. The pre and post steps run
 * on the main thread and the background step on AsyncTask's worker, and the result is dropped when
 * the view check reports the screen gone. start builds the task from the builder and executes it
 * at once, so it must be called on the main thread.
 */
package com.wk.mobilesignaar.asynctask;

import android.os.AsyncTask;

/**
 * (The seal module's twin of com.tellafen.identity.asynctask.MyAsyncTask.)
 * An AsyncTask put together from callbacks: newBuilder().setPreExecute(..).setDoInBackground(..)
 * .setViewActive(..).setPostExecute(..).start(params).
 */
public class MyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements IPublishProgress<Progress> {
    /**
     * The task keeps the builder itself, not a copy, so setting a callback on it after start still
     * affects that task.
     */
    private final Builder<Params, Progress, Result> builder;

    private MyAsyncTask(Builder<Params, Progress, Result> builder) {
        this.builder = builder;
    }

    public static <Params, Progress, Result> Builder<Params, Progress, Result> newBuilder() {
        return new Builder<>();
    }

    @Override
    protected void onPreExecute() {
        if (builder.preExecute != null) {
            builder.preExecute.onPreExecute();
        }
    }

    @Override
    protected Result doInBackground(Params... params) {
        // With no background callback the result is null, and that null still reaches
        // onPostExecute.
        return builder.doInBackground == null ? null : builder.doInBackground.doInBackground(this, params);
    }

    @Override
    public void showProgress(Progress... values) {
        publishProgress(values);
    }

    @Override
    protected void onPostExecute(Result result) {
        if (builder.postExecute != null && active()) {
            builder.postExecute.onPostExecute(result);
        }
    }

    private boolean active() {
        // A missing view check counts as active.
        return builder.viewActive == null || builder.viewActive.isViewActive();
    }

    public static class Builder<Params, Progress, Result> {
        private IPreExecute preExecute;
        private IDoInBackground<Params, Progress, Result> doInBackground;
        private IIsViewActive viewActive;
        private IPostExecute<Result> postExecute;

        public Builder<Params, Progress, Result> setPreExecute(IPreExecute preExecute) {
            this.preExecute = preExecute;
            return this;
        }

        @SuppressWarnings("unchecked")
        public <P, Pr, R> Builder<P, Pr, R> setDoInBackground(IDoInBackground<P, Pr, R> doInBackground) {
            Builder<P, Pr, R> b = (Builder<P, Pr, R>) this;
            b.doInBackground = doInBackground;
            return b;
        }

        public Builder<Params, Progress, Result> setViewActive(IIsViewActive viewActive) {
            this.viewActive = viewActive;
            return this;
        }

        public Builder<Params, Progress, Result> setPostExecute(IPostExecute<Result> postExecute) {
            this.postExecute = postExecute;
            return this;
        }

        @SafeVarargs
        public final MyAsyncTask<Params, Progress, Result> start(Params... params) {
            MyAsyncTask<Params, Progress, Result> task = new MyAsyncTask<>(this);
            // AsyncTask.execute runs tasks one after another on a shared serial executor.
            task.execute(params);
            return task;
        }
    }
}
