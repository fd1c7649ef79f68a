/*
 * Builds a provider configuration from an XML element: create forwards to create_2, which reads
 * each setting as an attribute and passes them all to the constructor.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;
import com.tellafen.crypto.imp.lmkj.ProviderConfigLmkj;

import org.w3c.dom.Element;

/**
 * 配置类。通过create静态方法创建。
 */
public class ProviderConfigLmblue extends ProviderConfigLmkj {
	/**
	 * Declared to return the base type, but the object it returns always comes from create_2 and
	 * is a ProviderConfigLmblue.
	 */
	public static ProviderConfigLmkj create(Element element)
			throws CryptoConfigException {

		return create_2(element);

	}
	public ProviderConfigLmblue(String name, String deviceName, Version version,
			String authCode, String appName, String containerName,
			String communicateType) {
		super(name,deviceName,version,authCode,appName,containerName,communicateType);
	}
	public static ProviderConfigLmblue create_2(
			Element element) throws CryptoConfigException {
		
		// name, deviceName and version are attributes of the element itself; the version text is
		// turned into a Version by Version.parse.
		String name = ConfigUtil.getAttribute(element, "name");
		String deviceName = ConfigUtil.getAttribute(element, "deviceName");
		Version version = Version.parse(ConfigUtil
				.getAttribute(element, "version"));
		// The remaining four settings are read from the child element named default, not from the
		// element passed in.
		Element configdefault = ConfigUtil.childElement(element, "default");
		String authCode = ConfigUtil.getAttribute(configdefault, "authCode");
		String appName = ConfigUtil.getAttribute(configdefault, "appName");
		String containerName = ConfigUtil.getAttribute(configdefault,
				"containerName");
		String communicateType = ConfigUtil.getAttribute(configdefault, "communicateType");
		return new ProviderConfigLmblue(name, deviceName, version, authCode,
				appName, containerName, communicateType);
	}
}
