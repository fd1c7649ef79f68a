/*
 * Wraps a flat array of interleaved x,y values as a Stroke, storing the array without copying it,
 * and adds a batch of such arrays to a HandwritingContext, one stroke per array.
 */
package com.elnovex.recognizer.latest.helper;

import com.elnovex.recognizer.latest.HandwritingContext;
import com.elnovex.recognizer.latest.Stroke;

public final class FloatArrayStroke implements Stroke {
    private final float[] mPoints;

    public FloatArrayStroke(final float[] points){
        mPoints = points;

        // Each point takes two slots, so an odd length such as 5 cannot form whole points and
        // throws.
        if(isOdd(points.length)){
            throw new RuntimeException();
        }
    }

    private boolean isOdd(float i){
        return 0.0f != i % 2f;
    }

    public int getPointCount() {
        return mPoints.length / 2;
    }

    public float getX(int index) {
        // Point i sits at slots 2i and 2i+1, so index 3 reads slots 6 and 7.
        return mPoints[2 * index];
    }

    public float getY(int index) {
        return mPoints[2 * index + 1];
    }


    public static void addStrokesTo(HandwritingContext context,
        float[][] strokes){

        for (int i = 0; i < strokes.length; ++i){
            context.addStroke(new FloatArrayStroke(strokes[i]));
        }
    }
}
