/*
 * Implements EventListener with cancel and completion callbacks that ignore their arguments and do
 * nothing.
 */
package com.elnovex.recognizer.latest.helper;

import com.elnovex.recognizer.latest.EventListener;
import com.elnovex.recognizer.latest.Result;

public class NullEventListener implements EventListener {

    public void onCancel(int sessionId) {}

    public void onComplete(int sessionId, Result result) {}

}
