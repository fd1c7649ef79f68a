/*
 * Wraps an input stream and runs its bytes through a SymCrypter as they are read. Each transformed
 * chunk is buffered, and symCryptFinal is called once the source reports end of stream.
 */
package com.tellafen.crypto.util;

import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.SymCryptException;

import java.io.IOException;
import java.io.InputStream;

/**
 * 读取时用SymCrypter解密（或加密）下层流的数据，下层流结束时做最后一块
 */
public class SymCrypterInputStream extends InputStream {
	private InputStream in;
	private SymCrypter crypter;
	private byte[] buf = new byte[0];
	private int pos = 0;
	private boolean finished = false;

	public SymCrypterInputStream(InputStream in, SymCrypter crypter) {
		this.in = in;
		this.crypter = crypter;
	}

	private boolean fill() throws IOException {
		byte[] data = new byte[4096];
		// The loop repeats because an update may return no bytes for a partial block, and it stops
		// when output is ready or after the final block has been produced.
		while (pos >= buf.length && !finished) {
			int len = in.read(data);
			try {
				if (len < 0) {
					buf = crypter.symCryptFinal();
					finished = true;
				} else {
					buf = crypter.symCryptUpdate(data, 0, len);
				}
			} catch (SymCryptException e) {
				// SymCryptException is rethrown as IOException to fit the InputStream contract.
				throw new IOException(e.getMessageAndDetail(), e);
			}
			pos = 0;
		}
		// This is false only after the final block has been fully consumed, and read turns that
		// into -1.
		return pos < buf.length;
	}

	@Override
	public int read() throws IOException {
		if (!fill())
			return -1;
		return buf[pos++] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// A zero-length request returns 0 without touching the source.
		if (len == 0)
			return 0;
		if (!fill())
			return -1;
		int n = Math.min(len, buf.length - pos);
		System.arraycopy(buf, pos, b, off, n);
		pos += n;
		return n;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
