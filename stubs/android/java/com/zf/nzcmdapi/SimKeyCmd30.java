package com.zf.nzcmdapi;

import android.app.Application;

/**
 * Stand-in for the Zhongfu SIM key 3.0 command channel (no registry serves it). The in-memory key
 * of com.zf.nzsmart.SmartCTCAPI needs no channel, so there is nothing to set up.
 */
public class SimKeyCmd30 {
    public void initContext(Application application) {
    }
}
