/*
 * Symmetric crypter that forwards device, algorithm, direction, key and initialisation vector to
 * the inherited implementation.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.imp.lmkj.SymCrypterLmkj;

public class SymCrypterLmblue extends SymCrypterLmkj {
	public SymCrypterLmblue(DeviceLmblue device, String alg, boolean forEncrypt, byte[] key,byte[] initVector) {
		super(device, alg, forEncrypt,key, initVector);
	}

}
