/*
 * Reads the lmotg provider settings from a configuration element. Name, device name and version
 * come from attributes of the provider element itself. The app name, container name and
 * communicate type come from its "default" child. The parsed values build a ProviderConfigLmotg
 * that ProviderLmotg then uses.
 */
package com.tellafen.crypto.imp.lmotg;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;
import com.tellafen.crypto.imp.lmkj.ProviderConfigLmkj;

import org.w3c.dom.Element;

/**
 * 龙脉科技的设备函数库的配置信息
 * 
 */
public class ProviderConfigLmotg extends ProviderConfigLmkj {

	/**
	 * 从配置文件中分析出该模块的配置
	 */
	static public ProviderConfigLmkj create(Element element) throws CryptoConfigException {
		// Delegates to create_2; the result is typed as the lmkj base class so callers can treat
		// every configuration alike.
		return create_2(element);
	}

	/**
	 * 龙脉科技的设备函数库的配置
	 * 
	 * @param name 模块实例的名称
	 * @param deviceName 实现该模块的设备名称
	 * @param version 该模块的版本号
	 * @param authCode 可选的访问设备的校验码
	 * @param appName 可选的访问设备中的应用名
	 * @param containerName 可选的访问设备中的容器名
	 * @param communicateType 通信方式
	 */
	public ProviderConfigLmotg(String name, String deviceName, Version version, String authCode, String appName,
							   String containerName,String communicateType) {
		super(name,deviceName,version,authCode,appName,containerName,communicateType);
	}

	/**
	 * 从配置文件中分析出该模块的所有配置，并封装成模块配置对象
	 * 
	 * @param element 配置文件中的<provider>标记
	 * @return 返回解析后封装的配置对象
	 * @throws CryptoConfigException
	 */
	static public ProviderConfigLmotg create_2(Element element) throws CryptoConfigException {

		// These attributes sit on the provider element itself; the version text is turned into a
		// Version by Version.parse.
		String name = ConfigUtil.getAttribute(element, "name");
		String deviceName = ConfigUtil.getAttribute(element, "deviceName");
		Version version = Version.parse(ConfigUtil.getAttribute(element, "version"));
		// The remaining settings come from the nested "default" element rather than from the
		// provider element.
		Element configdefault = ConfigUtil.childElement(element, "default");
		String authCode = ConfigUtil.getAttribute(configdefault, "authCode");
		String appName = ConfigUtil.getAttribute(configdefault, "appName");
		String containerName = ConfigUtil.getAttribute(configdefault, "containerName");
		String communicateType = ConfigUtil.getAttribute(configdefault, "communicateType");

		authCode="";
		return new ProviderConfigLmotg(name, deviceName, version, authCode, appName, containerName,communicateType);
	}
}
