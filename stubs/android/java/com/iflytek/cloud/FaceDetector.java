package com.iflytek.cloud;

import android.content.Context;

/**
 * Stands in for the speech/face SDK's (iFlytek) face detector: no native library here, so none is
 * made (the screen then says the detector failed to start).
 */
public class FaceDetector {
    public static FaceDetector createDetector(Context context, String params) {
        return null;
    }

    public String trackNV21(byte[] frame, int width, int height, int align, int direction) {
        return "{\"face\":[]}";
    }

    public void destroy() {
    }
}
