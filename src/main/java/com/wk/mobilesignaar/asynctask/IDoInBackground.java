package com.wk.mobilesignaar.asynctask;

/** The work done off the main thread; its result goes to IPostExecute. */
public interface IDoInBackground<Params, Progress, Result> {
    Result doInBackground(IPublishProgress<Progress> publishProgress, Params... params);
}
