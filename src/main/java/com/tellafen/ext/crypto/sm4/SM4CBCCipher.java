package com.tellafen.ext.crypto.sm4;

import org3.bouncycastle.crypto.engines.SM4Engine;
import org3.bouncycastle.crypto.modes.CBCBlockCipher;
import org3.bouncycastle.jcajce.provider.symmetric.util.BaseBlockCipher;

/**
 * Cipher SM4 in CBC mode with PKCS#7 padding, the content cipher of SM4 envelopes ("BC2").
 */
public class SM4CBCCipher extends BaseBlockCipher {
	public SM4CBCCipher() {
		super(new CBCBlockCipher(new SM4Engine()), 128);
	}
}
