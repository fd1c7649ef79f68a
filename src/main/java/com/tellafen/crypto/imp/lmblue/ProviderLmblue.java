/*
 * Provider built from a ProviderConfigLmblue, with all behaviour inherited.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.imp.lmkj.ProviderLmkj;

public class ProviderLmblue extends ProviderLmkj {
	public ProviderLmblue(ProviderConfigLmblue config) {
		super(config);
	}
}
