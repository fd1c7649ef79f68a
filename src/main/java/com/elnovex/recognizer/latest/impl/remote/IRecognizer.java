/*
 * Binder contract for one remote recognizer, written by hand. Stub decodes calls in the service
 * and Proxy encodes them in the client, so both must agree on the descriptor, the codes and the
 * parcel layout. A nullable Parcelable argument or result is sent as an int flag: 1 followed by
 * its fields, or 0 alone. asInterface returns a Stub from the same process directly, so calls on
 * it skip the parcels.
 */
package com.elnovex.recognizer.latest.impl.remote;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A recognizer of the recognition service, made by IRecognizerFactory.createRecognizer. Codes in
 * the order of the methods, as aidl numbers them.
 */
public interface IRecognizer extends IInterface {

    void addStroke(Strokes strokes) throws RemoteException;

    void clear() throws RemoteException;

    ResultImpl getResult() throws RemoteException;

    void dispose() throws RemoteException;

    void setProperties(Bundle bundle) throws RemoteException;

    public static abstract class Stub extends Binder implements IRecognizer {
        /**
         * Interface token that every call writes first and the Stub checks; changing it on one
         * side only makes every call fail.
         */
        private static final String DESCRIPTOR = "com.elnovex.recognizer.latest.impl.remote.IRecognizer";
        static final int TRANSACTION_addStroke = 1;
        static final int TRANSACTION_clear = 2;
        static final int TRANSACTION_getResult = 3;
        static final int TRANSACTION_dispose = 4;
        static final int TRANSACTION_setProperties = 5;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRecognizer asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IRecognizer) {
                return (IRecognizer) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes outside 1 to 5 go to Binder's default handling before the token is checked, so
         * only the real methods check it. Every handled call writes the no-exception header first,
         * and only getResult adds a body after it.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_addStroke || code > TRANSACTION_setProperties) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            ResultImpl result = null;
            switch (code) {
            case TRANSACTION_addStroke:
                addStroke(data.readInt() != 0 ? Strokes.CREATOR.createFromParcel(data) : null);
                break;
            case TRANSACTION_clear:
                clear();
                break;
            case TRANSACTION_getResult:
                result = getResult();
                break;
            case TRANSACTION_dispose:
                dispose();
                break;
            // Only setProperties reaches this branch, because the range check above admits only
            // codes 1 to 5.
            default:
                setProperties(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
            }
            reply.writeNoException();
            // For example, a null result is sent as the header followed by 0; a non-null result is
            // sent as 1 followed by its fields, which Proxy.getResult reads in that order.
            if (code == TRANSACTION_getResult) {
                if (result != null) {
                    reply.writeInt(1);
                    result.writeToParcel(reply, 0);
                } else {
                    reply.writeInt(0);
                }
            }
            return true;
        }

        private static class Proxy implements IRecognizer {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * All proxy methods go through here, and only addStroke and setProperties carry an
             * argument. readException rethrows any failure raised in the service. The caller owns
             * the returned reply and must recycle it.
             */
            private Parcel call(int code, android.os.Parcelable arg, Parcel reply) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code == TRANSACTION_addStroke || code == TRANSACTION_setProperties) {
                        if (arg != null) {
                            data.writeInt(1);
                            arg.writeToParcel(data, 0);
                        } else {
                            data.writeInt(0);
                        }
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            /**
             * For calls with no result, the reply is recycled as soon as it returns.
             */
            private void call(int code, android.os.Parcelable arg) throws RemoteException {
                call(code, arg, Parcel.obtain()).recycle();
            }

            public void addStroke(Strokes strokes) throws RemoteException {
                call(TRANSACTION_addStroke, strokes);
            }

            public void clear() throws RemoteException {
                call(TRANSACTION_clear, null);
            }

            /**
             * Reads the flag and then the result, in the order onTransact writes them, and
             * recycles the reply in finally.
             */
            public ResultImpl getResult() throws RemoteException {
                Parcel reply = call(TRANSACTION_getResult, null, Parcel.obtain());
                try {
                    return reply.readInt() != 0 ? ResultImpl.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            public void dispose() throws RemoteException {
                call(TRANSACTION_dispose, null);
            }

            public void setProperties(Bundle bundle) throws RemoteException {
                call(TRANSACTION_setProperties, bundle);
            }
        }
    }
}
