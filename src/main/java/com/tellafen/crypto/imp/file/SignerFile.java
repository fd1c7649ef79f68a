/*
 * Streams data into a Signature the caller set up for signing; SignerBase turns these two steps
 * into one-shot, Base64 and file signing. Signature.sign resets the object, so one SignerFile can
 * sign several messages in turn; cancel does nothing.
 */
package com.tellafen.crypto.imp.file;

import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.imp.SignerBase;

import java.security.Signature;

/**
 * 软证书签名器：用已初始化签名的JCE Signature
 */
public class SignerFile extends SignerBase {
	private Signature signature;

	public SignerFile(Signature signature) {
		this.signature = signature;
	}

	@Override
	public void signUpdate(byte[] data, int offset, int length) throws SignException {
		try {
			signature.update(data, offset, length);
		} catch (Exception e) {
			throw new SignException(e);
		}
	}

	@Override
	public byte[] signFinal() throws SignException {
		try {
			return signature.sign();
		} catch (Exception e) {
			throw new SignException(e);
		}
	}

	@Override
	public void cancel() {
	}
}
