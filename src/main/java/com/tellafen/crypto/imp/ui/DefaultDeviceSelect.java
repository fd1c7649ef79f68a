/*
 * Lets the user pick a device by listing each device's name in a dialog and returning the chosen
 * position in the given list.
 */
package com.tellafen.crypto.imp.ui;

import android.content.Context;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.DeviceSelect;
import com.tellafen.crypto.exception.CancelException;

import java.util.List;

/**
 * 选择设备的对话框
 */
public class DefaultDeviceSelect implements DeviceSelect {
	private Context context;

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public int select(List<Device> devices) throws CancelException {
		// Items keep the list order, so the index from ListSelect applies directly to devices, and
		// a cancelled dialog becomes CancelException.
		String[] items = new String[devices.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = devices.get(i).getName();
		}
		return ListSelect.select(context, "请选择设备", items);
	}
}
