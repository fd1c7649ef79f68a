/*
 * Driver contract for one class of certificate device: it carries its ProviderConfig, an Android
 * context and its ProviderManager, has initialize and finalize steps, and lists the Devices it
 * finds.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.config.ProviderConfig;

import java.util.List;

/**
 * 一类证书设备的驱动
 */
public interface Provider {
	public ProviderConfig getConfig();

	public void setContext(Context context);

	public Context getContext();

	public boolean initialize();

	public void finalize();

	public void bindDevice(List<String> deviceType, List<String> deviceName);

	public List<? extends Device> listDevices();

	public ProviderManager getManager();

	public void setManager(ProviderManager manager);
}
