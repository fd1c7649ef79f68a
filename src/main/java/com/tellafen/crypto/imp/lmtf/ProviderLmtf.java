/*
 * Only passes its ProviderConfigLmtf to ProviderLmkj's constructor and overrides no method.
 */
package com.tellafen.crypto.imp.lmtf;

import com.tellafen.crypto.imp.lmkj.ProviderLmkj;

/**
 * TF卡形式的龙脉科技设备，行为全部来自ProviderLmkj。
 */
public class ProviderLmtf extends ProviderLmkj {
	public ProviderLmtf(ProviderConfigLmtf config) {
		super(config);
	}
}
