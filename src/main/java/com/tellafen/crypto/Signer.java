/*
 * Signing contract in two styles: signUpdate chunks closed by signFinal or cancel, or one-shot
 * sign, signB64 and signFileB64 over whole data or a file path.
 */
package com.tellafen.crypto;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.SignException;

/**
 * 签名器
 */
public interface Signer {
	public void signUpdate(byte[] data, int offset, int length) throws SignException;

	public byte[] signFinal() throws SignException, ConnectionException;

	public void cancel() throws SignException;

	public byte[] sign(byte[] data) throws SignException, ConnectionException;

	public String signB64(byte[] data) throws SignException, ConnectionException;

	public String signFileB64(String path) throws SignException, ConnectionException;
}
