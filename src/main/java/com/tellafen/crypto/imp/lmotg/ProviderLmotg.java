/*
 * Lmotg provider that accepts only an lmotg configuration and otherwise behaves exactly as
 * ProviderLmkj.
 */
package com.tellafen.crypto.imp.lmotg;

import com.tellafen.crypto.imp.lmkj.ProviderLmkj;

public class ProviderLmotg extends ProviderLmkj{
	public ProviderLmotg(ProviderConfigLmotg config){
		super(config);
	}
}
