/*
 * Initializes the native key module with an Android Context and creates DeviceZfsim objects,
 * either for the devices the module reports or for a bound list of names. setContext must run
 * before initialize(), which passes the stored context to zfSimKeyInterface.initialize.
 * listDevices returns an empty list until initialize() succeeds.
 */
package com.tellafen.crypto.imp.zfsim;

import android.content.Context;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.imp.ProviderBase;
import com.tellafen.crypto.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ProviderZfsim extends ProviderBase {
    private Context context;
    /**
     * Device names chosen by bindDevice; while it is empty, listDevices asks the module for all
     * devices.
     */
    protected  List<String> bindedDevice  = new ArrayList<String>();
    private ProviderConfigZfsim config;

    public ProviderZfsim(ProviderConfigZfsim conf){
        this.config = conf;
    }

    @Override
    public ProviderConfigZfsim getConfig() {
        return this.config;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public boolean initialize() {
        // Cleared first, so an init call that fails or throws leaves the provider uninitialized.
        this.setInitialized(false);
        try {
            if (zfSimKeyInterface.initialize(context)) {
                LogUtil.info(this.getConfig().getName(), "module init success");
            } else {
                LogUtil.info(this.getConfig().getName(), "module init false");
                return false;
            }
            this.setInitialized(true);
        } catch (Exception e) {
            LogUtil.error(this.getConfig().getName(), "init fail", e);
            return false;
        }
        return true;
    }

    /**
     * Makes no module call; it only logs and clears the initialized flag.
     */
    @Override
    public void finalize() {
        try {
            LogUtil.info(this.getConfig().getName(), "finalize ok");
        } catch (Throwable e) {
            LogUtil.error(this.getConfig().getName(), "finalize fail", e);
        }
        this.setInitialized(false);
    }

    @Override
    public void bindDevice(List<String> deviceType, List<String> deviceName) {
        this.bindedDevice.clear();
        if (deviceName == null || deviceType == null) {
            return;
        }
        for (int i = 0; i < deviceType.size(); i++) {
            if (deviceType.get(i).equals("zfsim-key")) {
                this.bindedDevice.add(deviceName.get(i));
            }
        }
    }

    @Override
    public List<? extends Device> listDevices() {
        List<DeviceZfsim> devices = new ArrayList<DeviceZfsim>();
        if (!isInitialized()) {
            return devices;
        }
        try {
            List<String> deviceNames ;
            if (bindedDevice.isEmpty()) {
                deviceNames = zfSimKeyInterface.listDevices();
            } else {
                deviceNames = bindedDevice;
            }

            LogUtil.debug(this.getConfig().getName(), "getDeviceList find slot count " + deviceNames.size());

            for (int i = 0; i < deviceNames.size(); i++) {
                DeviceZfsim d = new DeviceZfsim(this,
                        deviceNames.get(i),config.getAppName());
                devices.add(d);
                LogUtil.debug(this.getConfig().getName(),"add device,id="+deviceNames.get(i));
            }
        } catch (Exception e) {
            LogUtil.error(this.getConfig().getName(), "list devices failed", e);
        }
        return devices;
    }

}
