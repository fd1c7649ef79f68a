/* Stands in for the viewer library's copy of the platform AsyncTask. */
package com.artifex.mupdf;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
