package com.zf.nzsmart;

import standin.Token;

/**
 * Stand-in for the Zhongfu SIM key 3.0's SKF (GM/T 0016) SDK (no registry serves it). Its surface
 * and structs are those of com.zf.smart.SmartCTCAPI, whose logic it reuses over a key of its own.
 */
public class SmartCTCAPI extends com.zf.smart.SmartCTCAPI {
    /** SO PIN with 6 tries, files created by the logged-in user, as the callers' format sets it up. */
    private static final Token DEVICE = new Token("ZHONGFU-SIMKEY-V3.0", "NZ", null, 6, 0x10);

    public SmartCTCAPI() {
        super(DEVICE);
    }
}
