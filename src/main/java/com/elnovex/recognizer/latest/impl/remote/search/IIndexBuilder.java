/*
 * Hand-written binder contract for a remote index builder with a single call, dispose. Stub
 * decodes the call in the service and Proxy sends it from the client. asInterface returns a Stub
 * from the same process as it is and wraps any other binder in a Proxy.
 */
package com.elnovex.recognizer.latest.impl.remote.search;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A indexbuilder of the recognition service, made by IRecognizerFactory.createIndexBuilder.
 */
public interface IIndexBuilder extends IInterface {

    void dispose() throws RemoteException;

    public static abstract class Stub extends Binder implements IIndexBuilder {
        /**
         * Must be the same on both sides; each call writes it as its token.
         */
        private static final String DESCRIPTOR = "com.elnovex.recognizer.latest.impl.remote.search.IIndexBuilder";
        static final int TRANSACTION_dispose = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null.
         */
        public static IIndexBuilder asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IIndexBuilder) {
                return (IIndexBuilder) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Answers the interface query with the descriptor. Code 1 checks the token, disposes and
         * writes an empty success reply; any other code goes to Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_dispose:
                data.enforceInterface(DESCRIPTOR);
                dispose();
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IIndexBuilder {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Sends only the token. readException rethrows a failure raised in the service, and
             * both parcels are recycled in finally even when it does.
             */
            public void dispose() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_dispose, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
