/*
 * Adapts org3's SM4 block cipher to org2's BlockCipher interface so that org2 modes and paddings
 * can run SM4. Each call is passed straight through, and init turns org2's KeyParameter into
 * org3's by copying out the key bytes.
 */
package com.tellafen.ext.crypto.sm4;

import org2.bouncycastle.crypto.BlockCipher;
import org2.bouncycastle.crypto.CipherParameters;
import org2.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 (GB/T 32907) as an org2 block cipher, computed by org3's SM4 engine.
 */
public class SM4Engine implements BlockCipher {
	private final org3.bouncycastle.crypto.engines.SM4Engine engine = new org3.bouncycastle.crypto.engines.SM4Engine();

	public void init(boolean forEncryption, CipherParameters params) {
		// Only a bare key is accepted; an IV belongs to the mode wrapping this engine, which must
		// strip it off before calling init.
		if (!(params instanceof KeyParameter)) {
			throw new IllegalArgumentException("invalid parameter passed to SM4 init");
		}
		engine.init(forEncryption, new org3.bouncycastle.crypto.params.KeyParameter(((KeyParameter) params).getKey()));
	}

	public String getAlgorithmName() {
		return engine.getAlgorithmName();
	}

	public int getBlockSize() {
		return engine.getBlockSize();
	}

	public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
		return engine.processBlock(in, inOff, out, outOff);
	}

	public void reset() {
		engine.reset();
	}
}
