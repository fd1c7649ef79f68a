/*
 * Signer that passes its container, algorithm name and container type to the inherited signer.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.imp.lmkj.SignerLmkj;

public class SignerLmblue extends SignerLmkj {
	public SignerLmblue(ContainerLmblue container, String alg, String containerType) {
		super(container,alg,containerType);
	}
}
