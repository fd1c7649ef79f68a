package com.zf.simkeycmdapi;

/**
 * Stand-in for the Zhongfu SIM key 2.0 command channel (no registry serves it): the callers only
 * declare it; the key is reached through com.zf.smart.SmartCTCAPI.
 */
public class SimKeyCmd {
}
