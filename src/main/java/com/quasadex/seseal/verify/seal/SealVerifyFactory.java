/*
 * Picks the seal verifier from the seal.edition setting: 2 gives SealVerifyServer, a missing
 * setting or any other number gives SealVerifyLocal, and a non-numeric value throws
 * NumberFormatException.
 */
package com.quasadex.seseal.verify.seal;

import com.quasadex.seseal.Config;

public class SealVerifyFactory{
	/**
	 * 获取印章验证器实例
	 * 
	 * @return
	 */
	public static ISealVerify getInstance() {
		String sealVersionType = Config.getProperty("seal.edition");
		if (sealVersionType == null) {
			return new SealVerifyLocal();
		}
		if (2 == Integer.valueOf(sealVersionType)) {
			return new SealVerifyServer();
		} else {
			return new SealVerifyLocal();
		}
	}
}
