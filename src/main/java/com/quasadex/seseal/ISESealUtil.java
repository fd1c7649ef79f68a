/*
 * Contract for building a seal, signed through an IDoSign callback, as Base64 or raw bytes, and
 * for parsing one back into SealInfo.
 */
package com.quasadex.seseal;

/**
 * 电子印章生成与解析接口
 */
public interface ISESealUtil {
	String SESealToBase64(SealInfo sealInfo, IDoSign sign) throws Exception;

	byte[] SESealToBinary(SealInfo sealInfo, IDoSign sign) throws Exception;

	SealInfo parseSeal(String sealBase64);

	SealInfo parseSeal(byte[] sealbyte);
}
