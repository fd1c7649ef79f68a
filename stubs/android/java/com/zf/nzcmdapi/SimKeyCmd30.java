package com.zf.nzcmdapi;

import android.app.Application;

/**
 * Stand-in for the Zhongfu SIM key 3.0 command channel (no registry serves it). The in-memory key
 * of com.zf.nzsmart.SmartCTCAPI needs no channel, so this only keeps the application it is given.
 */
public class SimKeyCmd30 {
    private Application application;

    public void initContext(Application application) {
        this.application = application;
    }
}
