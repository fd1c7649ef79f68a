/*
 * Turns the parsed provider configs into live Provider objects. Each ProviderConfig subclass is
 * matched by instanceof and passed to the constructor of its Provider counterpart. The result is a
 * new list in the same order as getProviderConfigs, which CryptoConfigFactoryImp fills during
 * create.
 */
package com.tellafen.crypto.imp.config;

import com.tellafen.crypto.Provider;
import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.imp.file.ProviderConfigFile;
import com.tellafen.crypto.imp.file.ProviderFile;
import com.tellafen.crypto.imp.lmblue.ProviderConfigLmblue;
import com.tellafen.crypto.imp.lmblue.ProviderLmblue;
import com.tellafen.crypto.imp.lmkj.ProviderConfigLmkj;
import com.tellafen.crypto.imp.lmkj.ProviderLmkj;
import com.tellafen.crypto.imp.lmotg.ProviderConfigLmotg;
import com.tellafen.crypto.imp.lmotg.ProviderLmotg;
import com.tellafen.crypto.imp.lmtf.ProviderConfigLmtf;
import com.tellafen.crypto.imp.lmtf.ProviderLmtf;
import com.tellafen.crypto.imp.pkcs11.ProviderConfigPkcs11;
import com.tellafen.crypto.imp.pkcs11.ProviderPkcs11;
import com.tellafen.crypto.imp.securecore.ProviderConfigSecureCore;
import com.tellafen.crypto.imp.securecore.ProviderSecureCore;
import com.tellafen.crypto.imp.zfnzsim.ProviderConfigZfnzsim;
import com.tellafen.crypto.imp.zfnzsim.ProviderZfnzsim;
import com.tellafen.crypto.imp.zfsim.ProviderConfigZfsim;
import com.tellafen.crypto.imp.zfsim.ProviderZfsim;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * config对象具体实现类。
 * 本类不实现复杂逻辑功能，只做些简单数据存储，映射等操作。
 */
public class CryptoConfigImp extends CryptoConfig {

	//根据各provider配置创建对应的provider
	@Override
	public List<Provider> createProviders() {
		// A fresh list is built on each call, so repeated calls construct separate Provider
		// instances from the same configs.
		List<Provider> providers = new ArrayList<Provider>();
		List<ProviderConfig> providerConfigs = getProviderConfigs();
		for (ProviderConfig providerConfig: providerConfigs) {
			Provider provider = null;
			// Branches are tried in order and the first matching instanceof wins; each branch
			// casts to the config subclass its Provider constructor expects.
			if (providerConfig instanceof ProviderConfigFile) {
				ProviderConfigFile providerConfigFile = (ProviderConfigFile)providerConfig;
				provider = new ProviderFile(providerConfigFile);
			}
			else if (providerConfig instanceof ProviderConfigPkcs11) {
				provider = new ProviderPkcs11((ProviderConfigPkcs11)providerConfig);
			}
			else if (providerConfig instanceof ProviderConfigLmblue) {
				provider = new ProviderLmblue((ProviderConfigLmblue)providerConfig);
			}
			else if (providerConfig instanceof ProviderConfigLmtf) {
				provider = new ProviderLmtf((ProviderConfigLmtf)providerConfig);
			}
			else if (providerConfig instanceof ProviderConfigLmkj) {
				provider = new ProviderLmkj((ProviderConfigLmkj)providerConfig);
			}
			else if (providerConfig instanceof ProviderConfigLmotg) {
				provider = new ProviderLmotg((ProviderConfigLmotg) providerConfig);
			}
			else if (providerConfig instanceof ProviderConfigZfsim) {
				provider = new ProviderZfsim((ProviderConfigZfsim) providerConfig);
			}
			else if (providerConfig instanceof ProviderConfigZfnzsim) {
				provider = new ProviderZfnzsim((ProviderConfigZfnzsim) providerConfig);
			}
			else if (providerConfig instanceof ProviderConfigSecureCore) {
				provider = new ProviderSecureCore((ProviderConfigSecureCore) providerConfig);
			}
			// A config whose class matches none of the branches leaves provider null and is
			// skipped, so the result can be shorter than the config list; an empty config list
			// yields an empty result.
			if (provider != null) {
				providers.add(provider);	
			}			
		}		
		return providers;
	}

}
