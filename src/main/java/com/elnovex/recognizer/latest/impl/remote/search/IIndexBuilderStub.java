/*
 * Service-side index builder: wraps the one the given factory creates and disposes it at most
 * once, because dispose clears the reference so later calls do nothing.
 */
package com.elnovex.recognizer.latest.impl.remote.search;

import android.os.RemoteException;

import com.elnovex.recognizer.latest.RecognizerFactory;
import com.elnovex.recognizer.latest.search.IndexBuilder;

/**
 * Service side of a indexbuilder: the engine's, until disposed.
 */
public class IIndexBuilderStub extends IIndexBuilder.Stub {
    private IndexBuilder mIndexBuilder;

    public IIndexBuilderStub(RecognizerFactory factory) throws RemoteException {
        mIndexBuilder = factory.createIndexBuilder();
    }

    @Override
    public void dispose() throws RemoteException {
        if (mIndexBuilder != null) {
            mIndexBuilder.dispose();
            mIndexBuilder = null;
        }
    }
}
