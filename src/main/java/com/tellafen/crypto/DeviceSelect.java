/*
 * Device picker that uses an Android context, mirroring CertSelect; select may throw
 * CancelException.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.CancelException;

import java.util.List;

/**
 * 从多个设备中选择一个，返回其序号
 */
public interface DeviceSelect {
	public void setContext(Context context);

	public int select(List<Device> devices) throws CancelException;
}
