/*
 * Runs a GET on one shared OkHttpClient and passes the body or the error to the callback through a
 * main-looper Handler.
 */
package com.wk.checkupdatelibrary.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The update library's GET on okhttp3: asynchronous, the answer on the main thread. A URL that is
 * not one (no update server set) fails like an unreachable server.
 */
public class OkHttpUtils {
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void MyGet(String url, final MOkCallBack callBack) {
        Request request;
        try {
            // Builder.url throws IllegalArgumentException on an empty or invalid URL. The failure
            // is still posted, so the callback never runs inside MyGet itself.
            request = new Request.Builder().url(url).get().build();
        } catch (final IllegalArgumentException e) {
            handler.post(() -> callBack.onFailure(e));
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                handler.post(() -> callBack.onFailure(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read on OkHttp's thread before posting. Any status code, 404
                    // included, counts as success here.
                    final String body = response.body().string();
                    handler.post(() -> callBack.onSuccess(body));
                } catch (final IOException e) {
                    handler.post(() -> callBack.onFailure(e));
                } finally {
                    // Closing releases the connection back to the client's pool, even when reading
                    // fails.
                    response.close();
                }
            }
        });
    }
}
