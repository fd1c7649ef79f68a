package com.iflytek.cloud;

import android.content.Context;

/**
 * Stands in for the speech SDK's start (iFlytek SpeechUtility): no speech engine here; it keeps
 * the parameters ("appid=...") it was started with.
 */
public class SpeechUtility {
    private static SpeechUtility utility;
    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(params);
        return utility;
    }

    /** The utility the app started (null before). */
    public static synchronized SpeechUtility getUtility() {
        return utility;
    }
}
