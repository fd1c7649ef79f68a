/*
 * Symmetric encryption and decryption contract with update and final steps for streamed data,
 * one-shot forms for a whole array or an input-to-output stream, and forms that write into a
 * caller buffer at outOff, which getOutputLength and getBlockSize help size.
 */
package com.tellafen.crypto;

import com.tellafen.crypto.exception.SymCryptException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 对称加解密器
 */
public interface SymCrypter {
	public byte[] symCryptUpdate(byte[] in, int inOff, int inLen) throws SymCryptException;

	public byte[] symCryptUpdate(byte[] in) throws SymCryptException;

	public byte[] symCryptFinal() throws SymCryptException;

	public byte[] symCryptFinal(byte[] in) throws SymCryptException;

	public byte[] symCrypt(byte[] in) throws SymCryptException;

	public void symCrypt(InputStream in, OutputStream out) throws SymCryptException;

	public int symCryptUpdate(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws SymCryptException;

	public int symCryptFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws SymCryptException;

	public int getOutputLength(int inLen);

	public int getBlockSize();
}
