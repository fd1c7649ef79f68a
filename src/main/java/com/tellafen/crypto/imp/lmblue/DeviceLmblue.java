/*
 * Device that forwards its provider, name, auth code, application name and container name to the
 * inherited device constructor.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.Provider;
import com.tellafen.crypto.imp.lmkj.DeviceLmkj;

public class DeviceLmblue extends DeviceLmkj {

	public DeviceLmblue(Provider provider, String name, String authCode,
			String appName, String containerName) {
		super(provider,name,authCode,appName,containerName);
	}

}
