package com.wk.mobilesignaar.utils.check.http;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking form posts (the callers run them off the main thread), on okhttp: the httpclient 4.5
 * stack clashes with the platform's own org.apache.http classes on Android.
 */
public class HttpUtil {
    private static final OkHttpClient client = new OkHttpClient();

    /** Posts the form and gives the answer's body; throws on a status other than 200. */
    public static String httpClientPost(String url, Map<String, String> form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            body.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        try (Response response = client.newCall(new Request.Builder().url(url).post(body.build()).build()).execute()) {
            if (response.code() != 200) {
                throw new Exception("HTTP " + response.code());
            }
            return response.body().string();
        }
    }
}
