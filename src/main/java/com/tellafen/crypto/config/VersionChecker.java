/*
 * Lets a caller accept or reject the configuration version and each provider's version.
 */
package com.tellafen.crypto.config;

import com.tellafen.crypto.Version;

/**
 * 配置版本检查
 */
public interface VersionChecker {
	public boolean checkVersion(Version version);

	public boolean checkProviderVersion(ProviderConfig providerConfig);
}
