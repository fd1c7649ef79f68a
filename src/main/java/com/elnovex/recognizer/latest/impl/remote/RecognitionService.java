/*
 * Runs an Android bound service that installs a recognition engine through a factory supplied by a
 * subclass, and hands every client a binder that creates recognizer, index builder and searcher
 * stubs. onCreate installs the engine and aborts service creation if that fails. onDestroy, or
 * failing that finalize, uninstalls it at most once, guarded by mEngineInstalled. Each
 * IRecognizerStub owns one SimpleRecognizer from the factory. Clients push strokes to it, apply
 * property bundles, read results back as parcelable ResultImpl snapshots, and finally dispose it.
 */
package com.elnovex.recognizer.latest.impl.remote;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.elnovex.recognizer.latest.RecognizerFactory;
import com.elnovex.recognizer.latest.SimpleRecognizer;
import com.elnovex.recognizer.latest.helper.FloatArrayStroke;
import com.elnovex.recognizer.latest.impl.remote.search.IIndexBuilder;
import com.elnovex.recognizer.latest.impl.remote.search.IIndexBuilderStub;
import com.elnovex.recognizer.latest.impl.remote.search.ISearcher;
import com.elnovex.recognizer.latest.impl.remote.search.ISearcherStub;

import java.io.IOException;

public abstract class RecognitionService extends Service {
    private static final boolean DEBUG = true;
    private static final String TAG = "RecognitionService";

    protected abstract RecognizerFactory getRecognizerFactory();

    /**
     * getRecognizerFactory is called once, while this class is being constructed, before any
     * subclass field initializer or constructor body has run, so its result must not depend on
     * subclass fields.
     */
    private final RecognizerFactory mFactory = getRecognizerFactory();

    private boolean mEngineInstalled;

    @Override
    public void onCreate() {
        try {
            mFactory.installEngine(getBaseContext());
            // Set only after a successful install, so onDestroy and finalize never uninstall an
            // engine that was not installed.
            mEngineInstalled = true;
        } catch (IOException e) {
            e.printStackTrace();
            // Turning the IOException into an unchecked exception makes onCreate fail, so the
            // service is not left running without an engine.
            throw new RuntimeException("Install recognize engine failed.");
        }
        if (DEBUG) {
            Log.d(TAG, "create service");
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the flag before uninstalling keeps the later finalize from uninstalling a
        // second time.
        if (mEngineInstalled) {
            mEngineInstalled = false;
            try {
                mFactory.uninstallEngine(getBaseContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.gc();
        Log.d(TAG, "destroy service.");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "disconnected successfully.");
        System.gc();
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "connected successfully.");
        // Every bind gets the same binder. Each client then creates its own stubs through it.
        return mBinder;
    }

    /**
     * One stub per createRecognizer call. It owns mRecognizer until dispose releases it and sets
     * it to null.
     */
    protected static class IRecognizerStub extends IRecognizer.Stub {
        private SimpleRecognizer mRecognizer;
        private final Properties mProperties = new Properties();

        /**
         * Receives properties from Properties.traverse and forwards each one to the matching
         * setter on mRecognizer.
         */
        private final Properties.TraverseCallback mTraverseCallback = new Properties.TraverseCallback() {

            @Override
            public void onInputType(int type) {
                mRecognizer.setInputType(type);
            }

            @Override
            public void onCharacterSet(int characterSet) {
                mRecognizer.setCharacterSet(characterSet);
            }

            @Override
            public void onLanguage(int language) {
                mRecognizer.setLanguage(language);
            }

            @Override
            public void onSentenceCandidateSize(int size) {
                mRecognizer.setSentenceCandidateSize(size);
            }

            @Override
            public void onCharacterCandidateSize(int size) {
                mRecognizer.setCharacterCandidateSize(size);
            }

        };

        public IRecognizerStub(RecognizerFactory factory) throws RemoteException {
            try {
                // A factory failure is logged and rethrown, so the binder call that asked for the
                // stub fails rather than returning a stub without a recognizer.
                mRecognizer = factory.createSimpleRecognizer();
            } catch (RuntimeException e) {
                e.printStackTrace();
                throw e;
            }
        }

        @Override
        public void addStroke(Strokes strokes) throws RemoteException {
            // All strokes in the batch are added first, then submitted together, so each addStroke
            // call is one submission to the recognizer.
            FloatArrayStroke.addStrokesTo(mRecognizer, strokes.getData());
            mRecognizer.submit();
        }

        @Override
        public void clear() throws RemoteException {
            mRecognizer.clear();
        }

        @Override
        public ResultImpl getResult() throws RemoteException {
            ResultImpl result = null;
            try {
                // The recognizer's Result is wrapped in a ResultImpl so it can be parcelled back
                // to the client process.
                result = new ResultImpl(mRecognizer.getResult());
            } catch (RuntimeException e) {
                e.printStackTrace();
                throw e;
            }
            return result;
        }

        @Override
        public void dispose() throws RemoteException {
            // The null check makes dispose repeatable. finalize calls it again after a client may
            // already have done so.
            if(mRecognizer!=null) {
                mRecognizer.dispose();
                mRecognizer = null;
                Log.d(TAG, "dispose recognizer");
            }
        }

        @Override
        protected void finalize() throws Throwable {
            Log.d(TAG, "recyle recognizer stub");
            dispose();
            super.finalize();
        }

        @Override
        public void setProperties(Bundle bundle) throws RemoteException {
            // The bundle is stored first, and traversal then pushes its properties to the
            // recognizer through mTraverseCallback.
            mProperties.setBundle(bundle);
            mProperties.traverse(mTraverseCallback);
        }

    }

    /**
     * Each call makes a fresh stub sharing this service's mFactory. The caller owns it and should
     * dispose it.
     */
    private final IRecognizerFactory.Stub mBinder = new IRecognizerFactory.Stub() {

        @Override
        public IRecognizer createRecognizer() throws RemoteException {
            return new IRecognizerStub(mFactory);
        }

        @Override
        public IIndexBuilder createIndexBuilder() throws RemoteException {
            return new IIndexBuilderStub(mFactory);
        }

        @Override
        public ISearcher createSearcher() throws RemoteException {
            return new ISearcherStub(mFactory);
        }
    };

    @Override
    protected void finalize() throws Throwable {
        // Pairs with installEngine in onCreate. It runs here only if onDestroy did not uninstall.
        if (mEngineInstalled) {
            mEngineInstalled = false;
            mFactory.uninstallEngine(getBaseContext());
        }
        super.finalize();
    }

}
