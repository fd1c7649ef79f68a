/*
 * Hears how each submitted session ends: cancelled, or completed with a result.
 */
package com.elnovex.recognizer.latest;

public interface EventListener {
    void onCancel(int sessionId);

    void onComplete(int sessionId, Result result);
}
