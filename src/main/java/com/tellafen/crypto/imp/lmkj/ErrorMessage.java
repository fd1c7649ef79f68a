/*
 * Maps a device return code to a status value or a typed exception, disconnecting the device when
 * the code falls in the connection-loss range.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordException;

public class ErrorMessage {
    public ErrorMessage(){

    }
    /**
     * 0 returns 0; -18..-1 disconnects d if given and throws ConnectionException; 27275, 27011 and
     * 25536..25551 throw DeviceException, PasswordException and LoginException; anything else
     * returns 1. The login message reports ret-25536 retries, so 25539 gives 3.
     */
    static public int checkMessage(int ret, DeviceLmkj d) throws DeviceException,LoginException,ConnectionException {
        if(ret==0)
            return 0;
        else if(ret >= -18&& ret < 0)
        {
            if(d != null)
                ((DeviceLmkj)d).disconnect();

            throw new ConnectionException();

        }
        else if(ret ==27275){
            throw new DeviceException("设备异常,找不到指定的应用",null);
        }
        else if(ret ==27011 ){
            PasswordException px = new PasswordException();
            px.setDetailMessage("设备已锁定！");
            throw px;
        }
        else if(ret >= 25536 && ret <= 25551){
            LoginException px = new LoginException();

            String info = String.format("数字证书密码错误，您还有%d次重试机会！",ret-25536);

            px.setDetailMessage(info);
            throw px;
        }
        else
            return 1;
    }
}
