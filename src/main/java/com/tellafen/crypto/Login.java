/*
 * An implementation is given an Android context with setContext, then logs in to a container of a
 * device, failing with LoginException or ConnectionException.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;

/**
 * 登录设备（输入用户密码）
 */
public interface Login {
	public void setContext(Context context);

	public void login(Device device, Container container) throws LoginException, ConnectionException;
}
