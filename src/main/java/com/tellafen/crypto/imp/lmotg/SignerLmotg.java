/*
 * Lmotg signer that forwards container, algorithm and container type unchanged to SignerLmkj.
 */
package com.tellafen.crypto.imp.lmotg;

import com.tellafen.crypto.imp.lmkj.SignerLmkj;

public class SignerLmotg extends SignerLmkj{
	public SignerLmotg(ContainerLmotg container,String alg,String containerType) {
		super(container,alg,containerType);
	}
}
