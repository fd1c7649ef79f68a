/*
 * Lets signing happen outside this code, with the key held by the caller, who also reports the
 * algorithm name.
 */
package com.quasadex.seseal;

/**
 * 签名接口：由调用方用自己的密钥对数据签名
 */
public interface IDoSign {
	byte[] sign(byte[] data) throws Exception;

	String getSignAlgorithm();
}
