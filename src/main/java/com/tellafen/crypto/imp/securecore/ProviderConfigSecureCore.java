/*
 * Builds the SecureCore provider configuration from a provider XML element, reading its name,
 * deviceName and version attributes into the shared ProviderConfig base.
 */
package com.tellafen.crypto.imp.securecore;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.imp.config.ConfigUtil;

import org.w3c.dom.Element;

/**
 * &lt;provider type="securecore" name=".." deviceName=".." version="M.m"/&gt;
 */
public class ProviderConfigSecureCore extends ProviderConfig {
	public ProviderConfigSecureCore(String name, String deviceName, Version version) {
		super(name, deviceName, version);
	}

	/**
	 * The version attribute text is converted with Version.parse, while name and deviceName are
	 * passed on as plain strings.
	 */
	public static ProviderConfigSecureCore create(Element element) {
		return new ProviderConfigSecureCore(ConfigUtil.getAttribute(element, "name"),
				ConfigUtil.getAttribute(element, "deviceName"),
				Version.parse(ConfigUtil.getAttribute(element, "version")));
	}
}
