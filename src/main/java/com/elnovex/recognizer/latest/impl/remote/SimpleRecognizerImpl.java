package com.elnovex.recognizer.latest.impl.remote;

import android.os.Bundle;

import com.elnovex.recognizer.latest.Result;
import com.elnovex.recognizer.latest.SimpleRecognizer;

/**
 * Client of a service recognizer: submit() sends the strokes added since the last submit, the
 * service recognises them with those before, and getResult() fetches its result. Both wait for the
 * service; on the main thread before it is bound they fail with ServiceNotReadyException as cause.
 */
public class SimpleRecognizerImpl extends RemoteHandwritingContext implements SimpleRecognizer {

    public SimpleRecognizerImpl(RecognizerFactoryImpl.FutureRecognizer futureRecognizer) {
        super(futureRecognizer);
    }

    private IRecognizer remote() {
        try {
            return ((RecognizerFactoryImpl.FutureRecognizer) mFutureRemoteObject).getRemoteObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void remoteClear() throws Exception {
        remote().clear();
    }

    @Override
    protected void remoteSetProperties(Bundle bundle) throws Exception {
        remote().setProperties(bundle);
    }

    @Override
    public int submit() {
        if (mStrokes.isEmpty()) {
            return -1;
        }
        int result = recognize(convertStrokeList2Array(mStrokes));
        clearStrokes();
        return result;
    }

    int recognize(float[][] strokes) {
        try {
            remote().addStroke(new Strokes(strokes));
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
        return 0;
    }

    @Override
    public Result getResult() {
        try {
            return remote().getResult();
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setSentenceCandidateSize(int size) {
        if (size == mProperties.getSentenceCandidateSize()) {
            return;
        }
        mProperties.setSentenceCandidateSize(size);
        mInitializer.run();
    }

    @Override
    public void setCharacterCandidateSize(int size) {
        if (size == mProperties.getCharacterCandidateSize()) {
            return;
        }
        mProperties.setCharacterCandidateSize(size);
        mInitializer.run();
    }
}
