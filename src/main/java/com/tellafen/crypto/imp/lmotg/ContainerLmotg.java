/*
 * Lmotg container that passes device, type and name straight to the lmkj container.
 */
package com.tellafen.crypto.imp.lmotg;

import com.tellafen.crypto.imp.lmkj.ContainerLmkj;

public class ContainerLmotg extends ContainerLmkj{
	public ContainerLmotg(DeviceLmotg device,String type,String containerName) {
		super(device,type,containerName);
	}
}
