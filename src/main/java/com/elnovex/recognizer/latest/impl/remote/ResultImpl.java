/*
 * Holds a parcelable snapshot of a recognition result, so the service can return a Result across
 * the binder. It keeps sentence candidates, candidate arrays per character, and the stroke ranges
 * each character covers. writeToParcel writes the sentence array, then the count of character
 * arrays and each array, then the range list, and readFromParcel reads them back in that same
 * order.
 */
package com.elnovex.recognizer.latest.impl.remote;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.elnovex.recognizer.latest.InputRange;
import com.elnovex.recognizer.latest.Result;
import com.elnovex.recognizer.latest.helper.EmptyObject;

public final class ResultImpl implements Result, Parcelable {

    private String[] mCandidates;
    private String[][] mCharCandidates;
    private InputRangeList mCharInputRanges;

    /**
     * Stores the arrays the source result returns rather than copying them. The input ranges are
     * wrapped in an InputRangeList so they can be parcelled.
     */
    public ResultImpl(Result result) {
        mCandidates = result.getSentenceCandidates();
        mCharCandidates = result.getCharCandidates();
        InputRange[] inputRanges = result.splitStrokesByCharacters();
        mCharInputRanges = new InputRangeList(inputRanges);

    }

    public ResultImpl(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        dest.writeStringArray(mCandidates);
        int count = mCharCandidates.length;
        dest.writeInt(count);
        for (int i = 0; i < count; i++) {
            dest.writeStringArray(mCharCandidates[i]);
        }

        mCharInputRanges.writeToParcel(dest);
    }

    private void readFromParcel(Parcel source) {
        mCandidates = source.createStringArray();
        int count = source.readInt();
        // every candidate array takes at least one int (its length) in the parcel
        if (count < 0 || count > source.dataAvail() / 4) {
            throw new BadParcelableException("Invalid candidate count: " + count);
        }
        mCharCandidates = new String[count][];
        for (int i = 0; i < count; i++) {
            mCharCandidates[i] = source.createStringArray();
        }
        mCharInputRanges = new InputRangeList(source);
    }

    @Override
    public String getBestCandidate() {
        // With no sentence candidates this returns the shared empty string instead of indexing
        // past the end.
        return mCandidates.length > 0 ? mCandidates[0] : EmptyObject.EMPTY_STRING;
    }

    @Override
    public String[] getSentenceCandidates() {
        return mCandidates;
    }

    @Override
    public String[][] getCharCandidates() {
        return mCharCandidates;
    }

    @Override
    public InputRange[] splitStrokesByCharacters() {
        return mCharInputRanges.getInputRangeArray();
    }

    /**
     * Android uses this creator to rebuild instances from a parcel on the receiving side.
     */
    public static final Parcelable.Creator<ResultImpl> CREATOR = new Parcelable.Creator<ResultImpl>() {
        @Override
        public ResultImpl createFromParcel(Parcel source) {
            return new ResultImpl(source);
        }

        @Override
        public ResultImpl[] newArray(int size) {
            return new ResultImpl[size];
        }
    };
}
