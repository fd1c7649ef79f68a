/*
 * Posts a body as UTF-8 to a URL and returns either the answer text or a one-character status
 * string. Callers can tell an error from an answer only by these values.
 */
package com.tellafen.identity.util;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * The identity server's transport: a JSON body posted, the answer's lines URL-decoded; "1" when
 * the server answers other than 200, "2" when it can't be reached.
 */
public class HttpUtil {
    public static String json_urlencode(JSONObject json) throws Exception {
        // The whole JSON text is URL-encoded into a single string.
        return URLEncoder.encode(json.toString(), "utf-8");
    }

    public static String httpPost(String url, String body) throws Exception {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each get 30 seconds. A timeout is an IOException, so it ends
            // in the catch below.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            if (conn.getResponseCode() != 200) {
                return "1";
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    // Each line is decoded on its own, and the lines are joined without line
                    // breaks. A bad % sequence throws IllegalArgumentException, which passes out
                    // of this method.
                    sb.append(URLDecoder.decode(line, "UTF-8"));
                }
            }
            return sb.toString();
        } catch (IOException e) {
            return "2";
        }
    }
}
