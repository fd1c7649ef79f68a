package com.zf.algsoftimp;

import org3.bouncycastle.crypto.engines.SM4Engine;
import org3.bouncycastle.crypto.params.KeyParameter;

/**
 * Stand-in for the Zhongfu SDK's software algorithms (no registry serves it): SM4 in ECB mode,
 * without padding, with the org3 BouncyCastle engine.
 */
public class AlgSoftImp {
    /** Encrypts len bytes (whole 16-byte blocks) of in into out under the 16-byte key; 0 on success. */
    public int sm4_encrypt(byte[] key, byte[] in, int len, byte[] out) {
        if (key == null || key.length < 16 || len % 16 != 0 || in.length < len || out.length < len)
            return -1;
        SM4Engine e = new SM4Engine();
        e.init(true, new KeyParameter(key, 0, 16));
        for (int i = 0; i < len; i += 16)
            e.processBlock(in, i, out, i);
        return 0;
    }
}
