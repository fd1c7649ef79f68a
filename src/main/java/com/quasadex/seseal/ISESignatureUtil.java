/*
 * Contract for parsing a Base64 signature and for encoding a Signature, signed through IDoSign, as
 * Base64 or raw bytes.
 */
package com.quasadex.seseal;

/**
 * 电子签章生成与解析接口
 */
public interface ISESignatureUtil {
	Signature parseSignature(String signatureBase64);

	String SESignatureToBase64(Signature signature, IDoSign sign) throws Exception;

	byte[] SESignatureToBytes(Signature signature, IDoSign sign) throws Exception;
}
