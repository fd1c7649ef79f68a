/*
 * Runs written bytes through a SymCrypter to the wrapped stream and writes the final block on
 * close.
 */
package com.tellafen.crypto.util;

import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.SymCryptException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 写入时用SymCrypter加密（或解密）后写到下层流，关闭时写出最后一块
 */
public class SymCrypterOutputStream extends OutputStream {
	private OutputStream out;
	private SymCrypter crypter;

	public SymCrypterOutputStream(OutputStream out, SymCrypter crypter) {
		this.out = out;
		this.crypter = crypter;
	}

	@Override
	public void write(int b) throws IOException {
		// A single byte goes through the array path, so it is handed to symCryptUpdate on its own.
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		try {
			out.write(crypter.symCryptUpdate(b, off, len));
		} catch (SymCryptException e) {
			throw new IOException(e.getMessageAndDetail(), e);
		}
	}

	@Override
	public void close() throws IOException {
		try {
			// symCryptFinal runs on every close call, and the underlying stream is closed even
			// when it fails.
			out.write(crypter.symCryptFinal());
		} catch (SymCryptException e) {
			throw new IOException(e.getMessageAndDetail(), e);
		} finally {
			out.close();
		}
	}
}
