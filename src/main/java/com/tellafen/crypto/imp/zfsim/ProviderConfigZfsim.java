/*
 * Holds the zfsim provider configuration, adding an application name to the name, deviceName and
 * version shared with other providers. create reads all four values from the provider XML element.
 */
package com.tellafen.crypto.imp.zfsim;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.imp.config.ConfigUtil;

import org.w3c.dom.Element;

/**
 * 中孚SIM卡key的配置：&lt;provider type="zfsim" name=".." deviceName=".." version="M.m" appName="应用名"/&gt;
 */
public class ProviderConfigZfsim extends ProviderConfig {
	private String appName;

	public ProviderConfigZfsim(String name, String deviceName, Version version, String appName) {
		super(name, deviceName, version);
		this.appName = appName;
	}

	/**
	 * The appName attribute is kept exactly as ConfigUtil.getAttribute returns it and is exposed
	 * through getAppName.
	 */
	public static ProviderConfigZfsim create(Element element) {
		return new ProviderConfigZfsim(ConfigUtil.getAttribute(element, "name"),
				ConfigUtil.getAttribute(element, "deviceName"),
				Version.parse(ConfigUtil.getAttribute(element, "version")),
				ConfigUtil.getAttribute(element, "appName"));
	}

	public String getAppName() {
		return appName;
	}
}
