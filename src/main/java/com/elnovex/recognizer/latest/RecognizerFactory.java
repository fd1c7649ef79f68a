/*
 * Entry point to the recognition engine: installs or removes it for a context, and creates simple
 * or background recognizers, index builders and searchers, each of which may fail with
 * RemoteException.
 */
package com.elnovex.recognizer.latest;

import android.content.Context;
import android.os.RemoteException;

import com.elnovex.recognizer.latest.search.IndexBuilder;
import com.elnovex.recognizer.latest.search.Searcher;

import java.io.IOException;

public interface RecognizerFactory {
    void installEngine(Context context) throws IOException;

    void uninstallEngine(Context context);

    SimpleRecognizer createSimpleRecognizer() throws RemoteException;

    BackgroundRecognizer createBackgroundRecognizer() throws RemoteException;

    IndexBuilder createIndexBuilder() throws RemoteException;

    Searcher createSearcher() throws RemoteException;
}
