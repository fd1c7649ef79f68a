/*
 * Carries an array of InputRanges through a Parcel with each range packed into one int array.
 * Built from ranges, it packs each one at once and writeToParcel collects those arrays; built from
 * a Parcel, it reads the packed arrays and wraps them as InputRanges only when getInputRangeArray
 * is first called. Each form, once derived from the other, is kept.
 */
package com.elnovex.recognizer.latest.impl.remote;

import android.os.Parcel;

import com.elnovex.recognizer.latest.InputRange;

public class InputRangeList {
    private InputRangeImpl[] mInputRangeArray;

    private int[][] mData;

    public InputRangeList(final InputRange[] inputRanges){
        mInputRangeArray = new InputRangeImpl[inputRanges.length];

        for (int i = 0; i < inputRanges.length; ++i){
            mInputRangeArray[i] = new InputRangeImpl(inputRanges[i]);
        }

    }

    public InputRangeList(Parcel in){
        readFromParcel(in);
    }

    /**
     * Reads the count and then that many int arrays, in the order writeToParcel writes them.
     */
    private void readFromParcel(Parcel in){
        int count = in.readInt();
        mData = new int[count][];

        for (int i = 0; i < count; ++i){
            mData[i] = in.createIntArray();
        }
    }

    public void writeToParcel(Parcel out){
        prepareData();

        int count = mData.length;
        out.writeInt(count);

        for (int i = 0; i < count; ++i){
            out.writeIntArray(mData[i]);
        }
    }

    public InputRange[] getInputRangeArray(){
        prepareInputRangeArray();
        return mInputRangeArray;
    }

    private void prepareInputRangeArray(){
        // Kept once built, so repeated calls return the same array instance.
        if(mInputRangeArray != null){
            return ;
        }

        mInputRangeArray = new InputRangeImpl[mData.length];

        for (int i = 0; i < mData.length; ++i){
            mInputRangeArray[i] = new InputRangeImpl(mData[i]);
        }
    }

    private void prepareData(){
        if(mData != null){
            return ;
        }

        mData = new int[mInputRangeArray.length][];

        for (int i = 0; i < mData.length; ++i){
            mData[i] = mInputRangeArray[i].getData();
        }
    }


    /**
     * Packed layout: slot 0 holds the count, then four slots per range, so for index 1 the start
     * stroke sits at 1*4+1 = 5 and the end point at 8.
     */
    private static int getStartStrokePosition(int index){
        return (index << 2) + 1;
    }

    private static int getStartPointPosition(int index){
        return (index << 2) + 2;
    }

    private static int getEndStrokePosition(int index){
        return (index << 2) + 3;
    }

    private static int getEndPointPosition(int index){
        return (index << 2) + 4;
    }


    private class InputRangeImpl implements InputRange{
        private int[] mInputRange;

        public InputRangeImpl(int[] inputRange){
            // Uses the packed array as is; slot 0 is read as the number of ranges.
            this.mInputRange = inputRange;

        }

        public InputRangeImpl(final InputRange inputRange){
            int count = inputRange.getCount();
            // One count slot plus four per range, so a count of 3 needs 13 ints.
            int[] data = new int[ (count << 2) + 1];

            data[0] = count;

            for (int i = 0; i < count; ++i){
                data[getStartStrokePosition(i)] = inputRange.getStartStroke(i);
                data[getStartPointPosition(i)] = inputRange.getStartPoint(i);
                data[getEndStrokePosition(i)] = inputRange.getEndStroke(i);
                data[getEndPointPosition(i)] = inputRange.getEndPoint(i);
            }


            this.mInputRange = data;
        }

        public int[] getData(){
            return mInputRange;
        }

        public int getCount() {
            return mInputRange[0];
        }

        public int getStartStroke(int index) {
            return mInputRange[getStartStrokePosition(index)];
        }

        public int getStartPoint(int index) {
            return mInputRange[getStartPointPosition(index)];
        }

        public int getEndStroke(int index) {
            return mInputRange[getEndStrokePosition(index)];
        }

        public int getEndPoint(int index) {
            return mInputRange[getEndPointPosition(index)];
        }
    }
}
