package com.baidu.ocr.sdk;

import android.content.Context;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;

import java.io.InputStream;

/**
 * Stands in for the cloud OCR SDK's (Baidu) client, as far as the app's start calls it: the
 * access token comes from the licence file the app ships in its assets ("aip.license") or from an
 * API key pair; without either the token is refused. No cloud is asked here.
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
            accessToken = new AccessToken(Integer.toHexString(lic.hashCode()), lic);
            listener.onResult(accessToken);
        }
    }

    public void initAccessTokenWithAkSk(OnResultListener<AccessToken> listener, Context context, String ak, String sk) {
        if (ak == null || ak.isEmpty() || sk == null || sk.isEmpty()) {
            listener.onError(new OCRError(110, "no API key"));
        } else {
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

    /** Reads an ID card's picture in the cloud: there is no cloud here, so it is always refused. */
    public void recognizeIDCard(com.baidu.ocr.sdk.model.IDCardParams params, OnResultListener<com.baidu.ocr.sdk.model.IDCardResult> listener) {
        listener.onError(new OCRError(283504, "network unreachable: no OCR service"));
    }
}
