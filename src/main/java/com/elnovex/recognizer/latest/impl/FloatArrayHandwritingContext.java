/*
 * Holds a handwriting context as a list of flat arrays, copying each added Stroke point by point
 * into interleaved x,y floats so subclasses work on plain arrays.
 */
package com.elnovex.recognizer.latest.impl;

import com.elnovex.recognizer.latest.HandwritingContext;
import com.elnovex.recognizer.latest.Stroke;

import java.util.ArrayList;
import java.util.List;

public abstract class FloatArrayHandwritingContext implements HandwritingContext {
    /**
     * List.toArray allocates a new array of the right size, except for an empty list, where this
     * shared empty array itself is returned.
     */
    private static final float[][] STROKE_ARRAY= new float[0][];

    protected List<float[]> mStrokes = new ArrayList<float[]>();

    protected static float[][] convertStrokeList2Array(List<float[]> strokeList){
        return strokeList.toArray(STROKE_ARRAY);
    }

    private static float[] convertStroke2FloatArray(final Stroke stroke){
        final int pointCount = stroke.getPointCount();
        // Two floats per point, so 3 points fill a 6-slot buffer laid out x0,y0,x1,y1,x2,y2.
        final float[] buffer = new float[pointCount << 1];
        for (int i = 0; i < pointCount; ++i){
            buffer[(i << 1)] = stroke.getX(i);
            buffer[(i << 1) + 1] = stroke.getY(i);
        }

        return buffer;
    }

    public void addStroke(Stroke stroke) {
        final float[] buffer = convertStroke2FloatArray(stroke);
        mStrokes.add(buffer);
    }

    public void clear() {
        clearStrokes();
    }

    protected void clearStrokes(){
        mStrokes.clear();
    }
}
