/*
 * Returns a device identifier cached in a static field. The telephony device id is tried first; if
 * it is null, a name-based UUID is built from the UTF-8 bytes of ANDROID_ID.
 */
package com.tellafen.crypto.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class SysInfo {
    private static String deviceId;

    public static String getDeviceId(Context context) {
        if (deviceId != null) {
            return deviceId;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        deviceId = telephonyManager.getDeviceId();
        if (deviceId != null) {
            return deviceId;
        }
        // 无设备号时由ANDROID_ID生成
        try {
            // nameUUIDFromBytes is deterministic, so the same ANDROID_ID always yields the same
            // id. If the encoding is rejected, deviceId stays null and the next call tries again.
            deviceId = UUID.nameUUIDFromBytes(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("utf8")).toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return deviceId;
    }
}
