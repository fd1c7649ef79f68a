package com.tellafen.identity.permission;

/**
 * The identity library's copy of the permissions helper: the app's (pub.devrel), whose
 * PermissionCallbacks it hands the answers to.
 */
public class EasyPermissions extends pub.devrel.easypermissions.EasyPermissions {
}
