/*
 * Builds a provider configuration from an XML element. The name, deviceName and version attributes
 * come from the element itself, and appName, containerName and communicateType come from its
 * "default" child. create simply forwards to create_2, which gathers these values and hands them
 * to the inherited constructor unchanged.
 */
package com.tellafen.crypto.imp.lmtf;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;
import com.tellafen.crypto.imp.lmkj.ProviderConfigLmkj;

import org.w3c.dom.Element;

public class ProviderConfigLmtf extends ProviderConfigLmkj
{
    /**
     * The declared return type is the parent class, but the object comes from create_2, so it is
     * always a ProviderConfigLmtf.
     */
    public static ProviderConfigLmkj create(Element element) throws CryptoConfigException
    {
        return create_2(element);
    }
    
    public ProviderConfigLmtf(String name, String deviceName, Version version,  String authCode, String appName, String containerName, String communicateType)
    {
        super(name, deviceName, version, authCode, appName, containerName, communicateType );
    }

    public static ProviderConfigLmtf create_2(Element element) throws CryptoConfigException
    {
        String name = ConfigUtil.getAttribute(element, "name");
        String deviceName = ConfigUtil.getAttribute(element, "deviceName");

        // The version attribute is text, so it is parsed into a Version before it is stored.
        Version version = Version.parse(ConfigUtil.getAttribute(element, "version"));
        
        // The remaining settings are read from this child element, not from element itself.
        Element configdefault = ConfigUtil.childElement(element, "default");
        // authCode is read from the config but an empty one is passed on
        ConfigUtil.getAttribute(configdefault, "authCode");
        String authCode = "";
        String appName = ConfigUtil.getAttribute(configdefault, "appName");
        String containerName = ConfigUtil.getAttribute(configdefault, "containerName");
        String communicateType = ConfigUtil.getAttribute(configdefault, "communicateType");
        
        return new ProviderConfigLmtf(name, deviceName, version, authCode, appName, containerName,communicateType );
    }
}
