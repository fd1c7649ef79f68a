/*
 * Crypto library configuration: a version plus a list of ProviderConfig entries, with each
 * subclass deciding in createProviders how those entries become Provider instances.
 */
package com.tellafen.crypto.config;

import com.tellafen.crypto.Provider;
import com.tellafen.crypto.Version;

import java.util.List;

/**
 * 密码库配置
 */
public abstract class CryptoConfig {
	private List<ProviderConfig> providerConfigs;
	private Version version;

	public abstract List<Provider> createProviders();

	public List<ProviderConfig> getProviderConfigs() {
		return providerConfigs;
	}

	public void setProviderConfigs(List<ProviderConfig> providerConfigs) {
		this.providerConfigs = providerConfigs;
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}
}
