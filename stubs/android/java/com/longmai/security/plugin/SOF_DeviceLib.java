package com.longmai.security.plugin;

import android.content.Context;

import java.util.List;

import standin.Token;

/**
 * Stand-in for the device side of the Longmai mToken SOF SDK (no registry serves it): one key,
 * listed under the name the library was loaded with, kept in memory (standin.Token). Calls return
 * 0 or an error whose ISO 7816-style code SOF_GetLastError gives: -3 device not connected/found,
 * 0x6A8B no such application, 0x6982 not authenticated/logged in, 0x6E02 already exists, 0x6A93
 * not found, 0x6300 authentication failed, 0x6A80 bad data, 0x6700 buffer too small.
 */
public class SOF_DeviceLib {
    static final int NOT_CONNECTED = -3, NO_APP = 0x6A8B, DENIED = 0x6982, EXISTS = 0x6E02, NOT_FOUND = 0x6A93,
            AUTH_FAILED = 0x6300, BAD_DATA = 0x6A80, TOO_SMALL = 0x6700, LOCKED = 0x6983, WRONG_PIN = 0x63C0;

    /** The key's factory device-authentication key is "1234567812345678"; applications allow anyone to create files. */
    static final Token token = new Token("mToken", "LM", "1234567812345678", 10, 0xFF);
    static String deviceName;
    static boolean connected;
    static int lastError;

    static int fail(int code) {
        lastError = code;
        return code;
    }

    public static int SOF_LoadLibrary(Context context, String type, String name, String driver, String param, String[] args) {
        deviceName = name;
        return 0;
    }

    public static int SOF_EnumDevices(Context context, List<String> devices) {
        if (deviceName == null)
            return fail(NOT_CONNECTED);
        devices.add(deviceName);
        return 0;
    }

    public static int SOF_Connect(String device, String authCode) {
        if (deviceName == null || !deviceName.equals(device))
            return fail(NOT_CONNECTED);
        token.reset();
        connected = true;
        return 0;
    }

    public static int SOF_Disconnect() {
        token.reset();
        connected = false;
        return 0;
    }

    public static int SOF_GetLastError() {
        return lastError;
    }

    public static int SOF_GetDeviceInfo(byte[] label, byte[] serial, int[] version) {
        if (!connected)
            return fail(NOT_CONNECTED);
        byte[] s = token.serial.getBytes();
        if (label.length < token.label.length || serial.length < s.length)
            return fail(TOO_SMALL);
        System.arraycopy(token.label, 0, label, 0, token.label.length);
        System.arraycopy(s, 0, serial, 0, s.length);
        version[0] = 0x0100;
        return 0;
    }

    public static SOF_AppLib SOF_GetInstance(String app) {
        if (!connected) {
            fail(NOT_CONNECTED);
            return null;
        }
        if (token.app(app) == null) {
            fail(NO_APP);
            return null;
        }
        return new SOF_AppLib(app);
    }

    public static int SOF_GenRandom(int len, byte[] out) {
        if (!connected)
            return fail(NOT_CONNECTED);
        System.arraycopy(token.random(len), 0, out, 0, len);
        return 0;
    }

    public static int SOF_DeviceAuth(byte[] authKey) {
        if (!connected)
            return fail(NOT_CONNECTED);
        token.devAuthed = java.util.Arrays.equals(authKey, token.authKey);
        return token.devAuthed ? 0 : fail(AUTH_FAILED);
    }

    public static int SOF_EnumApplication(List<String> apps) {
        if (!connected)
            return fail(NOT_CONNECTED);
        apps.addAll(token.apps.keySet());
        return 0;
    }

    public static int SOF_DeleteApplication(String app) {
        if (!connected)
            return fail(NOT_CONNECTED);
        if (!token.devAuthed)
            return fail(DENIED);
        return token.apps.remove(app) != null ? 0 : fail(NO_APP);
    }

    public static int SOF_SetLabel(byte[] label) {
        if (!connected)
            return fail(NOT_CONNECTED);
        token.label = label.clone();
        return 0;
    }

    public static int SOF_CreateApplication(String app, String soPin, int soRetry, String userPin, int userRetry, int fileRights) {
        if (!connected)
            return fail(NOT_CONNECTED);
        if (!token.devAuthed)
            return fail(DENIED);
        if (token.apps.containsKey(app))
            return fail(EXISTS);
        token.apps.put(app, new Token.App(soPin, soRetry, userPin, userRetry, fileRights));
        return 0;
    }
}
