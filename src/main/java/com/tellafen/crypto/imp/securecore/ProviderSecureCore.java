/*
 * Represents the SecureCore provider while holding only its configuration: initialization reports
 * false, binding does nothing, device listing gives an empty list, and direct device creation
 * fails on every call.
 */
package com.tellafen.crypto.imp.securecore;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.NoDeviceExistException;
import com.tellafen.crypto.imp.ProviderBase;

import java.util.ArrayList;
import java.util.List;

/**
 * SecureCore provider. There is no SecureCore library, so it initializes to nothing, lists no device
 * and creates none.
 */
public class ProviderSecureCore extends ProviderBase {
	private ProviderConfigSecureCore config;

	public ProviderSecureCore(ProviderConfigSecureCore config) {
		this.config = config;
	}

	@Override
	public ProviderConfigSecureCore getConfig() {
		return config;
	}

	@Override
	public boolean initialize() {
		return false;
	}

	@Override
	public void bindDevice(List<String> deviceType, List<String> deviceName) {
	}

	@Override
	public List<? extends Device> listDevices() {
		// A new list is built on each call, so a caller that changes it does not affect later
		// results.
		return new ArrayList<Device>();
	}

	/**
	 * Neither argument is read, and each call throws DeviceException wrapping
	 * NoDeviceExistException, so callers see it as a missing device.
	 */
	public Device createSecureCoreDevice(String deviceID, String userPIN) throws DeviceException {
		throw new DeviceException(new NoDeviceExistException());
	}
}
