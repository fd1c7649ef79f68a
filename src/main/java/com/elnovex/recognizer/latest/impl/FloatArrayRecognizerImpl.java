/*
 * Packs the collected strokes into an array and hands them to the subclass's recognize, returning
 * the id it gives back.
 */
package com.elnovex.recognizer.latest.impl;

import com.elnovex.recognizer.latest.Recognizer;

public abstract class FloatArrayRecognizerImpl extends FloatArrayHandwritingContext implements Recognizer {

    public int submit() {
        int result = -1;

        // With no strokes, recognize is skipped and -1 is returned.
        if(mStrokes.isEmpty() == false ){
            final float[][] strokes = convertStrokeList2Array(mStrokes);

            result = recognize(strokes);
        }

        return result;
    }

    protected abstract int recognize(float[][] strokes);
}
