/*
 * A stroke's points, read one at a time by index.
 */
package com.elnovex.recognizer.latest;

public interface Stroke {
    int getPointCount();

    float getX(int index);

    float getY(int index);
}
