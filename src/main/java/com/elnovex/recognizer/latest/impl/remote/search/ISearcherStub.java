/*
 * Service-side searcher wrapping the factory's searcher; dispose releases it once and then drops
 * the reference, so repeated disposes do nothing.
 */
package com.elnovex.recognizer.latest.impl.remote.search;

import android.os.RemoteException;

import com.elnovex.recognizer.latest.RecognizerFactory;
import com.elnovex.recognizer.latest.search.Searcher;

/**
 * Service side of a searcher: the engine's, until disposed.
 */
public class ISearcherStub extends ISearcher.Stub {
    private Searcher mSearcher;

    public ISearcherStub(RecognizerFactory factory) throws RemoteException {
        mSearcher = factory.createSearcher();
    }

    @Override
    public void dispose() throws RemoteException {
        if (mSearcher != null) {
            mSearcher.dispose();
            mSearcher = null;
        }
    }
}
