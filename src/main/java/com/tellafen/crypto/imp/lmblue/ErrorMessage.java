/*
 * Maps a device status code either to a plain return or to a typed exception: zero returns 0, and
 * every other code throws.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordException;

public class ErrorMessage {
	static int checkMessage(int rt, DeviceLmblue d)
	throws DeviceException, LoginException, ConnectionException {

		if (rt == 0) {
			return 0;
		} else if (rt >= -18 && rt < 0) {

			if (d != null)
				d.disconnect();

			throw new ConnectionException();
		} else if (rt == 0x6A8B)// 找不到指定的应用
		{
			throw new DeviceException("设备异常,找不到指定的应用", null);
		
		} else if (rt == 0x6983) // 已锁定
		{
			PasswordException px = new PasswordException();
			px.setDetailMessage("设备已锁定！");
			throw px;
		} else if (rt >= 0x63C0 && rt <= 0x63CF) // 低位为剩余重试次数
		{
			LoginException px = new LoginException();
			px.setDetailMessage(String.format("数字证书密码错误，您还有%d次重试机会！",
					(rt - 0x63C0)));
			throw px;
		} else {
			throw new DeviceException();
		}
	}
}
