/*
 * Picks an implementation: type 1 gives SignatureVerifySingle and ignores serverUrl; any other
 * type gives server-backed SignatureVerify.
 */
package com.quasadex.seseal.verify.signature;

import android.content.Context;

public class SignatureVerifyFactory {
    public static ISignatureVerfiy getInstance(int type, Context context, String serverUrl) {
        if (type == 1) {
            return new SignatureVerifySingle(context);
        }
        return new SignatureVerify(context, serverUrl);
    }
}
