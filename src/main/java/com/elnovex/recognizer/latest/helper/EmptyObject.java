/*
 * Shared empty constants, for callers to use in place of null or a new empty object.
 */
package com.elnovex.recognizer.latest.helper;

import com.elnovex.recognizer.latest.EventListener;

public final class EmptyObject {
    public static final EventListener EMPTY_EVENT_LISTENER = new NullEventListener();

    public static final float[][] EMPTY_FLOAT_ARRAY_ARRAY = new float[0][];

    public static final String EMPTY_STRING = "";

    private EmptyObject() {
    }
}
