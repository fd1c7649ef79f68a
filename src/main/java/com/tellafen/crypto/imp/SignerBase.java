/*
 * Builds one-shot and Base64 signing on the subclass's streaming signUpdate and signFinal; the
 * Base64 forms use NO_WRAP, giving one line with no line breaks.
 */
package com.tellafen.crypto.imp;

import android.util.Base64;

import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.SignException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 签名器基类：一次性签名建立在 signUpdate/signFinal 之上
 */
public abstract class SignerBase implements Signer {

	@Override
	public byte[] sign(byte[] data) throws SignException, ConnectionException {
		signUpdate(data, 0, data.length);
		return signFinal();
	}

	@Override
	public String signB64(byte[] data) throws SignException, ConnectionException {
		return Base64.encodeToString(sign(data), Base64.NO_WRAP);
	}

	@Override
	public String signFileB64(String path) throws SignException, ConnectionException {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			byte[] buf = new byte[4096];
			int len;
			// For a 10000-byte file, read yields 4096, 4096 and 1808 bytes, then -1 at end of
			// file, which ends the loop.
			while ((len = in.read(buf)) > 0) {
				signUpdate(buf, 0, len);
			}
		} catch (IOException e) {
			// Opening or reading failures, including a missing file, become SignException; close
			// failures are ignored.
			throw new SignException(e);
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}
		return Base64.encodeToString(signFinal(), Base64.NO_WRAP);
	}
}
