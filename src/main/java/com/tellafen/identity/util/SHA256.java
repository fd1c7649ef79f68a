package com.tellafen.identity.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The identity server's request MAC: HMAC-SHA256 (codeType "SHA256") of the data under the app's MAC key, hex.
 */
public class SHA256 {
    public static String getHmacMd5Str(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes("UTF-8"))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
