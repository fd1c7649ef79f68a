/*
 * Creates DeviceZfnzsim objects for a provider set up from a ProviderConfigZfnzsim. initialize()
 * must succeed first; until then listDevices returns an empty list. Device addresses come from
 * bindDevice when any were bound, otherwise from the interface's own enumeration, and each device
 * receives the configured application name.
 */
package com.tellafen.crypto.imp.zfnzsim;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.imp.ProviderBase;
import com.tellafen.crypto.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ProviderZfnzsim extends ProviderBase {

	private ProviderConfigZfnzsim config;
	protected List<String> bindedDevice = new ArrayList<String>();
	protected List<String> bindedType = new ArrayList<String>();

	public ProviderZfnzsim(ProviderConfigZfnzsim config) {
		this.config = config;
	}

	public ProviderConfigZfnzsim getConfig() {
		return this.config;
	}

	/**
	 * The flag is cleared first, so a false result or an exception leaves the provider
	 * uninitialized.
	 */
	public boolean initialize() {
		this.setInitialized(false);
		try {
			if (zfnzSimKeyInterface.initialize(this.getContext())) {
				
				LogUtil.info(this.getConfig().getName(),
						"module init success");
				this.setInitialized(true);
			} else {
				LogUtil.info(this.getConfig().getName(),
						"module init false");
				return false;
			}
			return true;
		} catch (Exception e) {
			LogUtil.error(this.getConfig().getName(),
					"init fail", e);
			return false;
		}
	}

	/**
	 * Only logs and clears the initialized flag; nothing is released in the interface.
	 */
	public void finalize() {
		try {

			LogUtil.info(this.getConfig().getName(),
					"finalize ok");
		} catch (Throwable e) {
			LogUtil.error(this.getConfig().getName(),
					"finalize fail", e);
		}
		this.setInitialized(false);
	}

	/**
	 * The two lists are matched by index, and only entries whose type is exactly "zfnzsim-key" are
	 * kept: types [a, zfnzsim-key] with names [x, y] bind [y]. A null list leaves the binding
	 * empty.
	 */
	public void bindDevice(List<String> deviceType, List<String> deviceName) {
		bindedDevice.clear();
		if (deviceName == null || deviceType == null)
			return;
		for (int i = 0; i < deviceType.size(); i++) {
			if (deviceType.get(i).equals("zfnzsim-key"))
				bindedDevice.add(deviceName.get(i));
		}
	}

	/**
	 * A failure during listing is logged and the devices built so far are returned.
	 */
	public List<? extends Device> listDevices() {
		List<DeviceZfnzsim> devices = new ArrayList<DeviceZfnzsim>();
		if (!this.isInitialized())
			return devices;
		try {
			List<String> deviceNames;
			if (this.bindedDevice.isEmpty()) {
					deviceNames = zfnzSimKeyInterface.listDevices();
			} else {
				deviceNames = this.bindedDevice;
			}
			LogUtil.debug(this.getConfig().getName(),
					"getDeviceList find slot count " + deviceNames.size());
			for (int i = 0; i < deviceNames.size(); i++) {
				DeviceZfnzsim d = new DeviceZfnzsim(this, deviceNames.get(i),config.getAppName());
				devices.add(d);
				LogUtil.debug(this.getConfig().getName(),
						"add device,id=" + deviceNames.get(i));
			}
			return devices;
		} catch (Exception e) {
			LogUtil.error(this.getConfig().getName(),
					"list devices failed", e);
			return devices;
		}
	}
}
