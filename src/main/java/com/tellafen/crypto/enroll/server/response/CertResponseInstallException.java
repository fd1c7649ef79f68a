/*
 * Certificate installation failure; the static block registers its default message with
 * ExceptionMessage on class load, and both constructors pass this class to CryptoException.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.ExceptionMessage;

public class CertResponseInstallException extends CryptoException {
	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(CertResponseInstallException.class, "证书安装失败");
	}

	public CertResponseInstallException() {
		super(CertResponseInstallException.class);
	}

	public CertResponseInstallException(Throwable cause) {
		super(CertResponseInstallException.class, cause);
	}
}
