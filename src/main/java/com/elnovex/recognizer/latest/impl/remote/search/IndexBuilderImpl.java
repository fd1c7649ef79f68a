/*
 * Client index builder whose dispose is passed to the RecognizerFactoryImpl.FutureIndexBuilder it
 * was built with; that future determines what disposing does.
 */
package com.elnovex.recognizer.latest.impl.remote.search;

import com.elnovex.recognizer.latest.impl.remote.RecognizerFactoryImpl;
import com.elnovex.recognizer.latest.search.IndexBuilder;

/**
 * Client side of a service indexbuilder.
 */
public class IndexBuilderImpl implements IndexBuilder {
    private final RecognizerFactoryImpl.FutureIndexBuilder mFuture;

    public IndexBuilderImpl(RecognizerFactoryImpl.FutureIndexBuilder future) {
        mFuture = future;
    }

    @Override
    public void dispose() {
        mFuture.dispose();
    }
}
