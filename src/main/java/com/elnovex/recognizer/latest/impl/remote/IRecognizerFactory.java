/*
 * Defines a Binder interface that creates recognizer, index builder and searcher objects across
 * processes. Stub is the service side: it registers itself under DESCRIPTOR, and onTransact maps
 * each transaction code to the matching create method and writes the returned object's binder into
 * the reply. Proxy is the client side: each method writes the interface token, sends the
 * transaction and turns the reply binder back into a typed interface. asInterface picks between
 * the local object and a Proxy.
 */
package com.elnovex.recognizer.latest.impl.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.elnovex.recognizer.latest.impl.remote.search.IIndexBuilder;
import com.elnovex.recognizer.latest.impl.remote.search.ISearcher;

public interface IRecognizerFactory extends IInterface{

    public abstract IRecognizer createRecognizer() throws RemoteException;

    public abstract IIndexBuilder createIndexBuilder() throws RemoteException;

    public abstract ISearcher createSearcher() throws RemoteException;

    public static abstract class Stub extends Binder implements IRecognizerFactory{
        /**
         * Interface token written by Proxy and checked by enforceInterface; both sides must use
         * the same string or the call is rejected.
         */
        private static final String DESCRIPTOR = "com.elnovex.recognizer.latest.impl.remote.IRecognizerFactory";
        /**
         * Transaction codes shared by Stub and Proxy; a code changed on only one side routes calls
         * to the wrong method.
         */
        static final int TRANSACTION_createRecognizer = 1;
        static final int TRANSACTION_createIndexBuilder = 2;
        static final int TRANSACTION_createSearcher = 3;

        public Stub(){
            // attachInterface lets queryLocalInterface find this object, so callers in the same
            // process get it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRecognizerFactory asInterface(IBinder obj){
            if(obj == null)
                return null;

            // When the binder lives in this process the local object is returned as is; a binder
            // from another process yields no local interface and is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if((iin != null) && (iin instanceof IRecognizerFactory)){
                return (IRecognizerFactory) iin;
            }

            return new Proxy(obj);
        }

        public IBinder asBinder(){
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            switch(code){
            // Answers the standard descriptor query so a client can check which interface the
            // binder implements.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_createRecognizer:
            {
                data.enforceInterface(DESCRIPTOR);

                IRecognizer _result = createRecognizer();
                reply.writeNoException();
                // A null result is written as a null binder rather than failing the call.
                reply.writeStrongBinder(_result != null ? _result.asBinder() : null);

                return true;
            }
            case TRANSACTION_createIndexBuilder:
            {
                data.enforceInterface(DESCRIPTOR);

                IIndexBuilder _result = createIndexBuilder();
                reply.writeNoException();
                reply.writeStrongBinder(_result != null ? _result.asBinder() : null);

                return true;
            }
            case TRANSACTION_createSearcher:
            {
                data.enforceInterface(DESCRIPTOR);
                ISearcher _result = createSearcher();
                reply.writeNoException();
                reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                return true;
            }

            }

            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRecognizerFactory{
            private IBinder mRemote;

            Proxy(IBinder remote){
                mRemote = remote;
            }

            public IBinder asBinder(){
                return mRemote;
            }

            public String getInterfaceDescriptor(){
                return DESCRIPTOR;
            }

            public IRecognizer createRecognizer() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IRecognizer _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a blocking two-way call that waits for the reply.
                    mRemote.transact(TRANSACTION_createRecognizer, _data, _reply, 0);
                    // Rethrows any exception the service wrote instead of writeNoException, before
                    // the result binder is read.
                    _reply.readException();
                    _result = IRecognizer.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

           public IIndexBuilder createIndexBuilder() throws RemoteException
           {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IIndexBuilder _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    mRemote.transact(TRANSACTION_createIndexBuilder, _data, _reply, 0);
                    _reply.readException();
                    _result = IIndexBuilder.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public ISearcher createSearcher() throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ISearcher _result;
                try{
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_createSearcher, _data, _reply, 0);
                    _reply.readException();
                    _result = ISearcher.Stub.asInterface(_reply.readStrongBinder());
                } finally{
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

}
