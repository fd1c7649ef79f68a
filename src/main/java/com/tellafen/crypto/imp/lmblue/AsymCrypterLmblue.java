/*
 * Asymmetric crypter that hands its container, mode and container type straight to the inherited
 * implementation.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.imp.lmkj.AsymCrypterLmkj;

public class AsymCrypterLmblue extends AsymCrypterLmkj {
	private boolean encrypt;
	private   ContainerLmblue container = null;

	public AsymCrypterLmblue(ContainerLmblue container,boolean encrypt,String containerType) {
		super(container,encrypt,containerType);
	}
}
