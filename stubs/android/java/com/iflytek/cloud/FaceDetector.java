package com.iflytek.cloud;

import android.content.Context;

/**
 * Stands in for the speech/face SDK's (iFlytek) face tracker: no model here; as the SDK's, none is
 * made before the SDK's start (SpeechUtility.createUtility). A frame whose
 * brightness varies holds the face (a plain frame, e.g. the dark one before the camera runs,
 * none): it is reported in the middle of the frame, 250 pixels across, doing in turn each action
 * the liveness check asks for (mouth open, head nodded so the nose points line up, head raised),
 * as a cooperating person does.
 */
public class FaceDetector {
    private int action;

    public static FaceDetector createDetector(Context context, String params) {
        return SpeechUtility.getUtility() == null ? null : new FaceDetector();
    }

    public String trackNV21(byte[] frame, int width, int height, int align, int direction) {
        int min = 255, max = 0;
        for (int i = 0; i < width * height; i += 7) {
            min = Math.min(min, frame[i] & 0xff);
            max = Math.max(max, frame[i] & 0xff);
        }
        if (max - min < 16) {
            return "{\"face\":[]}";
        }
        int cx = width / 2, cy = height / 2, lips = action == 0 ? 60 : 10, nose = action == 1 ? 5 : 30;
        action = (action + 1) % 3;
        return "{\"face\":[{\"position\":{\"left\":" + (cx - 125) + ",\"top\":" + (cy - 125) + ",\"right\":" + (cx + 125)
                + ",\"bottom\":" + (cy + 125) + "},\"landmark\":{"
                + "\"mouth_upper_lip_top\":{\"x\":" + cx + ",\"y\":" + (cy + 40) + "},"
                + "\"mouth_lower_lip_bottom\":{\"x\":" + (cx + lips) + ",\"y\":" + (cy + 70) + "},"
                + "\"nose_top\":{\"x\":" + cx + ",\"y\":" + (cy - 20) + "},"
                + "\"nose_bottom\":{\"x\":" + (cx + nose) + ",\"y\":" + (cy + 20) + "}}}]}";
    }

    public void destroy() {
    }
}
