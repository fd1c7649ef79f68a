package com.tellafen.identity.permission;

/**
 * The identity library's copy of the dialog to the app's settings: the app's (pub.devrel).
 */
public class AppSettingsDialog extends pub.devrel.easypermissions.AppSettingsDialog {
    private AppSettingsDialog() {
        super(null, null);
    }
}
