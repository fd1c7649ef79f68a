package com.tellafen.crypto.imp.pkcs11;

import com.tellafen.crypto.Device;

/**
 * PKCS#11设备。没有PKCS#11模块（iaik包装库的替身不带模块），所以ProviderPkcs11不列出任何设备。
 */
public abstract class DevicePkcs11 implements Device {
}
