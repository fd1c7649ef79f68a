/*
 * Callbacks for container creation, deletion and data changes, named device data changes and
 * transactions. onContainerDeleted receives the Device, not the deleted Container.
 */
package com.tellafen.crypto;

/**
 * 设备事件监听
 */
public interface DeviceListener {
	public static enum DataChangeType {
		Write, Delete
	}

	public void onContainerCreated(Container container);

	public void onContainerDeleted(Device device);

	public void onContainerDataChanged(Container container);

	public void onDeviceDataChanged(Device device, String dataName, DataChangeType type);

	public void onBeginTrans(Device device, String transName);

	public void onEndTrans(Device device, String transName, boolean result);
}
