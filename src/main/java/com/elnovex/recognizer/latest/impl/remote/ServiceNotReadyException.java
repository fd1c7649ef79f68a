/*
 * Signals, as a RemoteException, that a service the client needs cannot be used yet. For example,
 * "Recognition" gives the message "Recognition service is not ready."
 */
package com.elnovex.recognizer.latest.impl.remote;

import android.os.RemoteException;

public class ServiceNotReadyException extends RemoteException {

    public ServiceNotReadyException(String service){
        super(service + " service is not ready.");
    }
}
