/*
 * Carries a batch of strokes, each a float array, across the binder to the remote recognizer. The
 * batch is written as a count followed by each stroke's array, and read back in that order.
 */
package com.elnovex.recognizer.latest.impl.remote;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public final class Strokes implements Parcelable {
    private float[][] mData;

    /**
     * Keeps the caller's array itself rather than a copy.
     */
    public Strokes(float[][] data) {
        mData = data;
    }

    public Strokes(Parcel source) {
        readFromParcel(source);
    }

    public float[][] getData() {
        return mData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        final int length = mData.length;
        dest.writeInt(length);
        for (int i = 0; i < length; i++) {
            dest.writeFloatArray(mData[i]);
        }
    }

    private void readFromParcel(Parcel source) {
        final int length = source.readInt();
        // every stroke takes at least one int (its array length) in the parcel
        if (length < 0 || length > source.dataAvail() / 4) {
            throw new BadParcelableException("Invalid stroke count: " + length);
        }
        mData = new float[length][];
        for (int i = 0; i < length; i++) {
            mData[i] = source.createFloatArray();
        }
    }

    public static final Parcelable.Creator<Strokes> CREATOR = new Parcelable.Creator<Strokes>() {
        @Override
        public Strokes createFromParcel(Parcel source) {
            return new Strokes(source);
        }

        @Override
        public Strokes[] newArray(int size) {
            return new Strokes[size];
        }
    };

}
