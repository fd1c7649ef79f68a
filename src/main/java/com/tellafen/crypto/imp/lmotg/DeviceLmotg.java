package com.tellafen.crypto.imp.lmotg;

import com.tellafen.crypto.Provider;
import com.tellafen.crypto.imp.lmkj.DeviceLmkj;

/**
 * OTG variant whose behavior all comes from DeviceLmkj. The constructor arguments are passed
 * through unchanged.
 */
public class DeviceLmotg extends DeviceLmkj {
	/**
	 * 龙脉科技设备
	 * 
	 * @param provider 龙脉科技设备厂商模块
	 * @param name 设备名称
	 * @param authCode 可选的访问设备的校验码
	 * @param appName 可选的访问设备中的应用名
	 * @param containerName 可选的访问设备中的容器名
	 */
	public DeviceLmotg(Provider provider, String name, String authCode, String appName, String containerName) {
		super(provider,name,authCode,appName,containerName);
	}
}
