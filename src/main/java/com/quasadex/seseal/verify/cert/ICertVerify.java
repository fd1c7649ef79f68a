/*
 * Contract for certificate checks. The plain verify methods report failure only by throwing. The
 * ReturnResult variants also return a Result, and verifyCertItem returns a list of ResultDetail
 * for the given item value.
 */
package com.quasadex.seseal.verify.cert;

import com.quasadex.seseal.verify.result.Result;
import com.quasadex.seseal.verify.result.ResultDetail;

import java.util.Date;
import java.util.List;

/**
 * 证书验证接口
 */
public interface ICertVerify {
	void verify(String b64Cert, Date time) throws Exception;

	void verifyCertAndSignature(byte[] source, String certBase64, String signature) throws Exception;

	Result verifyReturnResult(String certB64, Date time) throws Exception;

	Result verifyCertAndSignatureReturnResult(byte[] source, String certBase64, String signature) throws Exception;

	List<ResultDetail> verifyCertItem(String b64Cert, Date time, int item) throws Exception;
}
