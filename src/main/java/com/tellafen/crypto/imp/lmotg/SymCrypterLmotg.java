/*
 * Lmotg symmetric crypter that hands device, algorithm, direction, key and IV straight to
 * SymCrypterLmkj.
 */
package com.tellafen.crypto.imp.lmotg;

import com.tellafen.crypto.imp.lmkj.SymCrypterLmkj;

public class SymCrypterLmotg extends SymCrypterLmkj{
	public SymCrypterLmotg(DeviceLmotg device, String alg, boolean encrypt, byte[] key,byte[] iv){
		super(device,alg,encrypt,key,iv);
	}
}
