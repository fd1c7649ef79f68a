package com.elnovex.recognizer.latest;

public interface Recognizer extends HandwritingContext {
    /** Recognises the strokes added so far; -1 if there are none. */
    int submit();
}
