package com.elnovex.recognizer.latest;

/**
 * Runs of input, each from a start stroke and point to an end stroke and point.
 */
public interface InputRange {
    int getCount();

    int getStartStroke(int index);

    int getStartPoint(int index);

    int getEndStroke(int index);

    int getEndPoint(int index);
}
