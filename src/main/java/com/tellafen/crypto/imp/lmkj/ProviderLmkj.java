/*
 * Wraps the vendor SOF_DeviceLib driver so the crypto layer can find tokens. initialize loads the
 * one driver chosen by the configured communicate type and sets the inherited initialized flag.
 * listDevices then enumerates token names and wraps each accepted one in a DeviceLmkj that carries
 * the configured auth code, app name and container name. setContext must be called before either
 * method, since both use the context. bindDevice fills an optional whitelist that listDevices
 * checks.
 */
package com.tellafen.crypto.imp.lmkj;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.imp.ProviderBase;
import com.tellafen.crypto.util.LogUtil;
import com.longmai.security.plugin.SOF_DeviceLib;

import java.util.ArrayList;
import java.util.List;

/**
 * 直接使用龙脉的系统，不支持动态添加设备
 *
 */
public class ProviderLmkj extends ProviderBase {

	/**
	 * Whitelist filled by bindDevice; when it is empty, listDevices accepts every enumerated name.
	 */
	protected List<String> bindedDevice = new ArrayList<String>();
	
	protected List<String> bindedType = new ArrayList<String>();

	private Context context;
	
	// 使用的配置
	private ProviderConfigLmkj config;

	/**
	 * 直接使用龙脉的系统，不支持动态添加设备
	 * 
	 * @param config
	 */
	public ProviderLmkj(ProviderConfigLmkj config) {
		this.config = config;
	}

	/**
	 * 得到使用的配置
	 * 
	 * @return
	 */
	public ProviderConfigLmkj getConfig() {
		return config;
	}

	/**
	 * 设置上下文
	 * 
	 * @param context
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * 初始化
	 * 
	 * @return
	 */
	public boolean initialize() {
		// The flag is cleared first, so any early return or exception below leaves the provider
		// uninitialized, and listDevices then returns an empty list.
		setInitialized(false);
		try {
			// A null communicate type throws here and ends in the catch, which returns false. A
			// type matching none of the three branches loads no driver but still reaches the
			// success path.
			if(config.getCommunicateType().equals("bluetooth")) {
				
				// BluetoothManager exists only from API level 18, so older systems skip the
				// adapter checks and go straight to loading the driver.
				if (Build.VERSION.SDK_INT >= 18) { 
					BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE); 
					BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter(); 
					if (mBluetoothAdapter == null) { 
					  return false;
					}
					// 蓝牙未开启时请求用户开启
					if(mBluetoothAdapter.isEnabled() == false){
						// The enable request is only started, not awaited, so the driver load
						// below runs while Bluetooth may still be off.
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE); 
						context.startActivity(enableBtIntent);
					}
				}
			
				
				int rtn =SOF_DeviceLib.SOF_LoadLibrary(context.getApplicationContext(),"1","mToken K5" ,"com.longmai.security.plugin.driver.ble.BLEDriver",null,new String[]{""});
				if (rtn != 0) {
					LogUtil.error(getConfig().getName(), "init fail");
					return false;
				}
			}else if(config.getCommunicateType().equals("OTG")) {

				int rtn =SOF_DeviceLib.SOF_LoadLibrary(context.getApplicationContext(),"0","mToken OTG" ,"com.longmai.security.plugin.driver.otg.OTGDriver",null,new String[]{});
				if (rtn != 0) {
					LogUtil.error(getConfig().getName(), "init fail");
					return false;
				}
			}else if(config.getCommunicateType().equals("TF")) {
				int rtn =SOF_DeviceLib.SOF_LoadLibrary(context.getApplicationContext(),"1","mToken TF" ,"com.longmai.security.plugin.driver.tf.TFDriver","",new String[]{""});
				if (rtn != 0) {
					LogUtil.error(getConfig().getName(), "init fail");
					return false;
				}
			}


			LogUtil.info(getConfig().getName(), "module init success");

			setInitialized(true);
			return true;
		} catch (Exception e) {
			LogUtil.error(getConfig().getName(), "init fail", e);
			return false;
		}
	}
	
	
	/**
	 * 结束资源
	 */
	@Override
	public void finalize() {
		try {
			LogUtil.info(getConfig().getName(), "finalize ok");
		}  catch (Throwable e) {
			LogUtil.error(getConfig().getName(), "finalize fail", e);
		}
		// The flag is cleared even if logging throws, so listDevices returns nothing until
		// initialize succeeds again; no driver resource is released here.
		setInitialized(false);
	}


	/**
	 * 设置绑定的设备ID列表
	 * 
	 * @param deviceType 设备类型列表
	 * @param deviceName 设备名称列表
	 */
	public void bindDevice(List<String> deviceType, List<String> deviceName) {
		// Clearing comes before the null check, so a call with null lists drops any earlier
		// binding and accepts all devices again.
		bindedDevice.clear();
		if (deviceName == null || deviceType == null)
			return;

		if (deviceType.contains("lmkj-key")) {

			// The lists are paired by index. For example, types [lmkj-key, x, lmkj-key] with names
			// [A, B, C] binds A and C; a shorter name list throws.
			for (int i = 0; i < deviceType.size(); i++) {
				if (deviceType.get(i).equals("lmkj-key")) {
					bindedDevice.add(deviceName.get(i));
				}
			}
		}
	}

	/**
	 * 枚举设备列表
	 */
	public List<? extends Device> listDevices() {
		List<DeviceLmkj> devices = new ArrayList<DeviceLmkj>();
		if (!isInitialized())
			return devices;

		try {
			List<String> deviceNames = new ArrayList<String>();

			SOF_DeviceLib.SOF_Disconnect();

			int rtn = SOF_DeviceLib.SOF_EnumDevices(context.getApplicationContext(), deviceNames);
			// If checkMessage throws, the catch below logs it and returns an empty list. If it
			// returns, the loop runs over whatever names were filled.
			if (rtn != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getConfig().getName(), "枚举蓝牙设备失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode,null);
			}

			// 如果未指定信任列表，表示信任所有中间件
			LogUtil.debug(getConfig().getName(), "getDeviceList find slot count " + deviceNames.size());
			for (int i = 0; i < deviceNames.size(); i++) {
				if (bindedDevice.isEmpty() == false) {
					// 需要根据设备序列号进行过虑
					if (bindedDevice.contains(deviceNames.get(i)) == false)
						continue;
				}
				// else 表示接受任何设备
				DeviceLmkj d = new DeviceLmkj(this, deviceNames.get(i), config.getAuthCode(), config.getAppName(),
						config.getContainerName());
				devices.add(d);
				LogUtil.debug(getConfig().getName(), "add device,id=" + deviceNames.get(i));
			}
		} catch (Exception e) {
			// Failures are only logged, and the caller gets the devices collected before the
			// exception, possibly none.
			LogUtil.error(getConfig().getName(), "list devices failed",e);
		}
		return devices;
	}
}
