/*
 * Keeps handwriting-context properties locally in a Properties object and pushes the whole bundle
 * to a remote object held by a FutureRemoteObject. Pushes happen once that object becomes ready
 * and again whenever a property changes while it is ready. Subclasses supply the remote clear and
 * set-properties calls. Local state stays usable while the remote object is still being created.
 */
package com.elnovex.recognizer.latest.impl.remote;

import android.os.Bundle;
import android.os.RemoteException;

import com.elnovex.recognizer.latest.impl.FloatArrayHandwritingContext;

public abstract class RemoteHandwritingContext extends FloatArrayHandwritingContext {
    protected abstract void remoteClear() throws RemoteException, Exception;

    protected abstract void remoteSetProperties(Bundle bundle) throws RemoteException, Exception;

    protected Properties mProperties = new Properties();
    protected RecognizerFactoryImpl.FutureRemoteObject mFutureRemoteObject;

    public RemoteHandwritingContext(RecognizerFactoryImpl.FutureRemoteObject futureRemoteObject) {
        mFutureRemoteObject = futureRemoteObject;
        // Field initializers run before this constructor body, so mInitializer is already set. It
        // runs now if the remote object is ready, or later right after creation.
        futureRemoteObject.setInitializer(mInitializer);
    }

    /**
     * Sends the full current bundle, not only the property that changed. It does nothing until the
     * remote object is ready, and remote failures are only logged.
     */
    protected Runnable mInitializer = new Runnable() {
        @Override
        public void run() {
            if (!mFutureRemoteObject.isReady()) {
                return;
            }
            try {
                remoteSetProperties(mProperties.getBundle());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void clear() {
        super.clear();
        // Local strokes are always cleared. The remote side is cleared only once it exists, and a
        // later creation starts empty anyway.
        if (!mFutureRemoteObject.isReady()) {
            return;
        }
        try {
            remoteClear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setCharacterSet(int sets) {
        // An unchanged value is ignored, which avoids a redundant remote call. The same pattern
        // holds for input type and language.
        if (sets == mProperties.getCharacterSet()) {
            return;
        }
        mProperties.setCharacterSet(sets);
        mInitializer.run();
    }

    @Override
    public void setInputType(int type) {
        if (type == mProperties.getInputType()) {
            return;
        }
        mProperties.setInputType(type);
        mInitializer.run();
    }

    @Override
    public void dispose() {
        try {
            if (mFutureRemoteObject != null) {
                // Nulling the reference makes a second dispose do nothing.
                mFutureRemoteObject.dispose();
                mFutureRemoteObject = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLanguage(int lang) {
        if (lang == mProperties.getLanguage()) {
            return;
        }
        mProperties.setLanguage(lang);
        mInitializer.run();
    }
}
