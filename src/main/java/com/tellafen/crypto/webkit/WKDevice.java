/*
 * Pairs a Device with a WKCertManager for page scripts and returns each one as it was given.
 */
package com.tellafen.crypto.webkit;

import com.tellafen.crypto.Device;

/**
 * 供网页脚本使用的设备
 */
public class WKDevice {
	private WKCertManager manager;
	private Device device;

	public WKDevice(WKCertManager manager, Device device) {
		this.manager = manager;
		this.device = device;
	}

	public Device getDevice() {
		return device;
	}

	public WKCertManager getManager() {
		return manager;
	}
}
