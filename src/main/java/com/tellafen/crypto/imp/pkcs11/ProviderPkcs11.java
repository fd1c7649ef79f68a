package com.tellafen.crypto.imp.pkcs11;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.imp.ProviderBase;

import java.util.ArrayList;
import java.util.List;

/**
 * PKCS#11 provider. There is no PKCS#11 module to load, so it initializes to nothing and lists no device.
 */
public class ProviderPkcs11 extends ProviderBase {
	private ProviderConfigPkcs11 config;

	public ProviderPkcs11(ProviderConfigPkcs11 config) {
		this.config = config;
	}

	@Override
	public ProviderConfigPkcs11 getConfig() {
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
		return new ArrayList<Device>();
	}
}
