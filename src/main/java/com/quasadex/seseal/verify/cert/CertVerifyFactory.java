/*
 * Supplies certificate verifiers; each call creates a new CertVerifyLocal.
 */
package com.quasadex.seseal.verify.cert;

/**
 * 证书验证器工厂
 */
public class CertVerifyFactory {
	public static ICertVerify getInstance() {
		return new CertVerifyLocal();
	}
}
