/*
 * Holds one provider's configuration for this device family: the base name, device name and
 * version, plus an auth code, application name, container name and communication type. create
 * builds it from a DOM element, and the four extra values are plain strings that callers read and
 * replace through the accessors.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;

import org.w3c.dom.Element;

public class ProviderConfigLmkj extends ProviderConfig {
    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getCommunicateType()
    {
        return this.communicateType;
    }

    public void setCommunicateType(String communicateType)
    {
        this.communicateType = communicateType;
    }

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    private String authCode;
    private String appName;
    private String communicateType;
    private String containerName;

    /**
     * The argument order puts containerName before communicateType, unlike the field declarations,
     * so callers must match it.
     */
    public ProviderConfigLmkj(String name, String deviceName, com.tellafen.crypto.Version version,String authCode,String appName,String containerName,String communicateType) {
        super(name, deviceName, version);

        this.authCode = authCode;
        this.appName = appName;
        this.communicateType = communicateType;
        this.containerName = containerName;
    }

    /**
     * name, deviceName and version are attributes of the element itself, while the other four come
     * from its child named "default"; the version text goes through Version.parse before
     * construction.
     */
    public static ProviderConfigLmkj create(Element element) throws CryptoConfigException {
        String name = ConfigUtil.getAttribute(element, "name");
        String deviceName = ConfigUtil.getAttribute(element, "deviceName");
        Version version = Version.parse(ConfigUtil.getAttribute(element, "version"));
        Element configdefault = ConfigUtil.childElement(element, "default");

        String authCode = ConfigUtil.getAttribute(configdefault, "authCode");
        String appName = ConfigUtil.getAttribute(configdefault, "appName");
        String containerName = ConfigUtil.getAttribute(configdefault, "containerName");
        String communicateType = ConfigUtil.getAttribute(configdefault, "communicateType");

        return new ProviderConfigLmkj(name, deviceName, version,authCode,appName,containerName,communicateType);
    }
}
