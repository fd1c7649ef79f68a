/*
 * Exposes an InputRange backed by parallel arrays, where index i picks the start stroke, start
 * point, end stroke and end point of the i-th range, and mCount says how many entries are valid.
 */
package com.elnovex.recognizer.latest.impl;

import com.elnovex.recognizer.latest.InputRange;

public class InputRangeImpl implements InputRange{
    protected int[] mStartStroke;
    protected int[] mStartPoint;
    protected int[] mEndStroke;
    protected int[] mEndPoint;
    protected int mCount;

    public int getCount() {
        return mCount;
    }

    public int getStartStroke(int index) {
        return mStartStroke[index];
    }

    public int getStartPoint(int index) {
        return mStartPoint[index];
    }

    public int getEndStroke(int index) {
        return mEndStroke[index];
    }

    public int getEndPoint(int index) {
        return mEndPoint[index];
    }
}
