/*
 * Container that passes its device, type and name unchanged to the inherited container.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.imp.lmkj.ContainerLmkj;

public class ContainerLmblue extends ContainerLmkj {
	public ContainerLmblue(DeviceLmblue device, String type,
			String containerName) {
		super(device, type ,containerName);
	}

}
