/*
 * Sends asynchronous GET and POST requests through one shared okhttp client and delivers each
 * outcome on the main thread. Callers hand in a URL and optionally a RequestBody. The private call
 * method queues the request and reads the body on okhttp's thread, then posts the result to the
 * main Looper.
 */
package com.wk.mobilesignaar.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The seal module's HTTP calls on okhttp3: asynchronous, the answer handed to the callback on the main
 * thread.
 */
public class OkHttpUtils {
    /**
     * Shared by every call, so all requests get the same 30-second connect and 60-second read
     * timeouts.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void MyPost(RequestBody body, String url, MOkCallBack callBack) {
        call(new Request.Builder().url(url).post(body), callBack);
    }

    public static void MyGet(String url, MOkCallBack callBack) {
        call(new Request.Builder().url(url).get(), callBack);
    }

    private static void call(Request.Builder request, final MOkCallBack callBack) {
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Posted to the main Looper so the callback may touch views directly.
                handler.post(() -> callBack.onFailure(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Read here on okhttp's thread, because string() does I/O and the body is
                    // closed in finally. An HTTP error status still goes to onSuccess with its
                    // body; only network or read errors reach onFailure.
                    final String body = response.body().string();
                    handler.post(() -> callBack.onSuccess(body));
                } catch (final IOException e) {
                    handler.post(() -> callBack.onFailure(e));
                } finally {
                    // Runs whether or not reading worked, so the connection is always released.
                    response.close();
                }
            }
        });
    }
}
