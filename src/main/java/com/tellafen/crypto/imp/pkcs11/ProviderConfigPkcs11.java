/*
 * Builds the PKCS#11 provider configuration from a provider XML element, reading its name,
 * deviceName and version attributes into the shared ProviderConfig base.
 */
package com.tellafen.crypto.imp.pkcs11;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.imp.config.ConfigUtil;

import org.w3c.dom.Element;

/**
 * &lt;provider type="pkcs11" name=".." deviceName=".." version="M.m"/&gt;
 */
public class ProviderConfigPkcs11 extends ProviderConfig {
	public ProviderConfigPkcs11(String name, String deviceName, Version version) {
		super(name, deviceName, version);
	}

	/**
	 * The version attribute text is converted with Version.parse, while name and deviceName are
	 * passed on as plain strings.
	 */
	public static ProviderConfigPkcs11 create(Element element) {
		return new ProviderConfigPkcs11(ConfigUtil.getAttribute(element, "name"),
				ConfigUtil.getAttribute(element, "deviceName"),
				Version.parse(ConfigUtil.getAttribute(element, "version")));
	}
}
