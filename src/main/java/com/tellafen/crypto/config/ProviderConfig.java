/*
 * Read-only record of one provider entry: its name, the device name it drives and its version,
 * which VersionChecker.checkProviderVersion can examine.
 */
package com.tellafen.crypto.config;

import com.tellafen.crypto.Version;

/**
 * 一个provider的配置（crypto.xml 中 providers 的一个子节点）
 */
public class ProviderConfig {
	private String name;
	private String deviceName;
	private Version version;

	public ProviderConfig(String name, String deviceName, Version version) {
		this.name = name;
		this.deviceName = deviceName;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public Version getVersion() {
		return version;
	}
}
