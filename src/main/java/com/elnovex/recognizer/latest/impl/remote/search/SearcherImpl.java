/*
 * Client searcher that hands dispose to its RecognizerFactoryImpl.FutureSearcher; what disposing
 * does is up to that future.
 */
package com.elnovex.recognizer.latest.impl.remote.search;

import com.elnovex.recognizer.latest.impl.remote.RecognizerFactoryImpl;
import com.elnovex.recognizer.latest.search.Searcher;

/**
 * Client side of a service searcher.
 */
public class SearcherImpl implements Searcher {
    private final RecognizerFactoryImpl.FutureSearcher mFuture;

    public SearcherImpl(RecognizerFactoryImpl.FutureSearcher future) {
        mFuture = future;
    }

    @Override
    public void dispose() {
        mFuture.dispose();
    }
}
