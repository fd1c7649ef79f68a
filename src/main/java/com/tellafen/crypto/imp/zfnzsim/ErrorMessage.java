/*
 * Maps a device return code to an exception for the zfnzsim package; only code 0 returns normally,
 * and the device argument is not read.
 */
package com.tellafen.crypto.imp.zfnzsim;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordException;

/**
 * 把设备错误码转换为异常；只有错误码为0时返回。
 */
public class ErrorMessage {
	static int checkMessage(int rt, DeviceZfnzsim d)
			throws DeviceException, LoginException, ConnectionException {
		if (rt == 0) {
			return 0;
		} else if (rt >= -18 && rt < 0) {
			throw new ConnectionException();
		} else if (rt == 0x6A8B) {
			throw new DeviceException("设备异常,找不到指定的应用", null);
		} else if (rt == 0x6983) {
			PasswordException px = new PasswordException();
			px.setDetailMessage("设备已锁定！");
			throw px;
		} else if (rt >= 0x63C0 && rt <= 0x63CF) {
			LoginException px = new LoginException();
			px.setDetailMessage(String.format("数字证书密码错误，您还有%d次重试机会！", (rt - 0x63C0)));
			throw px;
		} else {
			throw new DeviceException();
		}
	}
}
