package com.baidu.ocr.ui.camera;

import android.content.Context;

/**
 * Stands in for the cloud OCR camera UI's native quality check (Baidu CameraNativeHelper): its
 * native library is not here, so init reports error 10 (library not loaded), as the app's
 * callback expects.
 */
public class CameraNativeHelper {

    public interface CameraNativeInitCallback {
        void onError(int errorCode, Throwable e);
    }

    public static void init(Context context, String license, CameraNativeInitCallback callback) {
        if (callback != null) {
            callback.onError(10, new UnsatisfiedLinkError("no native quality-check library"));
        }
    }
}
