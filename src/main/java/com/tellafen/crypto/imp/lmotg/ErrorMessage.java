/*
 * Maps a device library error code to an outcome. Zero returns 0 and every other code throws.
 * Codes -18 to -1 also disconnect the given device when one is passed.
 */
package com.tellafen.crypto.imp.lmotg;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordException;

public class ErrorMessage {
	static int checkMessage(int errCode,DeviceLmotg d) throws DeviceException,LoginException,ConnectionException{
		if(errCode==0){
			return 0;
		}else if(errCode>=-18&&errCode<0){
			if(d!=null)
				d.disconnect();
			throw new ConnectionException();
		}else if(errCode==27275){
			throw new DeviceException("设备异常,找不到指定的应用",null);
		}else if(errCode==27011){
			PasswordException px=new PasswordException();
			px.setDetailMessage("设备已锁定！");
			throw px;
		}else if(errCode>=25536&&errCode<=25551){
			// 低位为剩余重试次数
			LoginException px=new LoginException();
			// For example, 25539 reports three retries; the accepted range gives 0 to 15.
			px.setDetailMessage(String.format("数字证书密码错误，您还有%d次重试机会！", errCode-25536));
			throw px;
		}else{
			throw new DeviceException();
		}
	}
}
