/*
 * Lmotg asymmetric crypter that reuses the lmkj implementation unchanged, accepting only an lmotg
 * container.
 */
package com.tellafen.crypto.imp.lmotg;

import com.tellafen.crypto.imp.lmkj.AsymCrypterLmkj;

public class AsymCrypterLmotg extends AsymCrypterLmkj{
	public AsymCrypterLmotg(ContainerLmotg container, boolean encrypt, String containerType) {
		super(container, encrypt, containerType);
	}
}
