package com.wk.mobilesignaar.http;

/**
 * The answer to an OkHttpUtils call, on the main thread: the response body, or the failure.
 */
public interface MOkCallBack {
    void onSuccess(String body);

    void onFailure(Throwable e);
}
