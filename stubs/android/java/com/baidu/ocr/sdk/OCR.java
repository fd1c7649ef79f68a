/*
 * Tokens are made on the device and ID cards are read through a service whose base URL a system
 * property names; the SDK asks Baidu's servers for both.
 */
package com.baidu.ocr.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.IDCardParams;
import com.baidu.ocr.sdk.model.IDCardResult;
import com.baidu.ocr.sdk.model.Word;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * Stands in for the cloud OCR SDK's (Baidu) client, as far as the app's start calls it: the
 * access token comes from the licence file the app ships in its assets ("aip.license") or from an
 * API key pair; without either the token is refused. recognizeIDCard sends the picture to the cloud
 * OCR service that the system property "aip.baidubce.com" names (a base URL on this machine:
 * the stand-in server's), and answers on the main thread.
 */
public class OCR {
    private static OCR ocr;
    private final Context context;
    private AccessToken accessToken;

    private OCR(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized OCR getInstance(Context context) {
        if (ocr == null) {
            ocr = new OCR(context);
        }
        return ocr;
    }

    public void initAccessToken(OnResultListener<AccessToken> listener, Context context) {
        String lic = getLicense();
        if (lic == null) {
            listener.onError(new OCRError(110, "no licence file aip.license in the app's assets"));
        } else {
            // Any licence text is accepted and its hash becomes the token, whereas the SDK has
            // Baidu's service issue the token.
            accessToken = new AccessToken(Integer.toHexString(lic.hashCode()), lic);
            listener.onResult(accessToken);
        }
    }

    public void initAccessTokenWithAkSk(OnResultListener<AccessToken> listener, Context context, String ak, String sk) {
        if (ak == null || ak.isEmpty() || sk == null || sk.isEmpty()) {
            listener.onError(new OCRError(110, "no API key"));
        } else {
            // Any non-empty key pair passes here; the SDK sends the pair to Baidu's service, which
            // can refuse it.
            accessToken = new AccessToken(Integer.toHexString((ak + sk).hashCode()), null);
            listener.onResult(accessToken);
        }
    }

    /** The licence file's text, or null when the app ships none. */
    public String getLicense() {
        try (InputStream in = context.getAssets().open("aip.license")) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads an ID card's picture in the cloud OCR service; no service set: refused. */
    public void recognizeIDCard(final IDCardParams params, final OnResultListener<IDCardResult> listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                IDCardResult result = null;
                OCRError error = null;
                try {
                    // With the property unset, each call fails with 283504 instead of reaching
                    // Baidu's host.
                    String base = System.getProperty("aip.baidubce.com");
                    if (base == null) {
                        throw new OCRError(283504, "network unreachable: no OCR service");
                    }
                    JSONObject req = new JSONObject();
                    req.put("image", Base64.encodeToString(Files.readAllBytes(params.getImageFile().toPath()), Base64.NO_WRAP));
                    req.put("id_card_side", params.getIdCardSide());
                    HttpURLConnection conn = (HttpURLConnection) new URL(base + "/rest/2.0/ocr/v1/idcard"
                            + (accessToken == null ? "" : "?access_token=" + accessToken.getAccessToken())).openConnection();
                    conn.setDoOutput(true);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(req.toString().getBytes("UTF-8"));
                    }
                    JSONObject ans;
                    try (InputStream in = conn.getInputStream()) {
                        ans = new JSONObject(new String(readAll(in), "UTF-8"));
                    }
                    JSONObject w = ans.optJSONObject("words_result");
                    if (w == null) {
                        throw new OCRError(ans.optInt("error_code"), ans.optString("error_msg"));
                    }
                    result = new IDCardResult(word(w, "姓名"), word(w, "公民身份号码"), word(w, "住址"), word(w, "性别"),
                            word(w, "民族"), word(w, "出生"));
                } catch (OCRError e) {
                    error = e;
                } catch (Exception e) {
                    error = new OCRError(283504, "network error: " + e);
                }
                final IDCardResult r = result;
                final OCRError err = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (err != null) {
                            listener.onError(err);
                        } else {
                            listener.onResult(r);
                        }
                    }
                });
            }
        }).start();
    }

    private static Word word(JSONObject w, String label) {
        JSONObject o = w.optJSONObject(label);
        return o == null ? null : new Word(o.optString("words"));
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
