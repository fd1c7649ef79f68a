/*
 * Contract for verifying electronic signatures over content. Most checks come in pairs: one
 * returns a Result or a list of ResultDetail, and a WithEncryptResult form returns a String.
 * Overloads take either one signature string or its parts, namely algorithm, signer certificate,
 * signature, seal, date, timestamp and timestamp certificate. The detail forms add an items
 * argument, and the byte-array forms take signature data and a digest. Checks are added through
 * addVerifyItem.
 */
package com.quasadex.seseal.verify.signature;

import com.quasadex.seseal.verify.result.Result;
import com.quasadex.seseal.verify.result.ResultDetail;

import java.util.Date;
import java.util.List;

/**
 * 电子签章验证接口
 */
public interface ISignatureVerfiy {
	void addVerifyItem(ISignatureVerifyItem item);

	Result verify(String signature, String content, int contentEncode) throws Exception;

	String verifyWithEncryptResult(String signature, String content, int contentEncode) throws Exception;

	Result verify(String signAlgName, String signCert, String content, int contentEncode, String signature,
			String seal, Date date, String timeStamp, String tsCert) throws Exception;

	String verifyWithEncryptResult(String signAlgName, String signCert, String content, int contentEncode,
			String signature, String seal, Date date, String timeStamp, String tsCert) throws Exception;

	List<ResultDetail> verifyDetail(String signature, String content, int contentEncode, int items) throws Exception;

	String verifyDetailWithEncryptResult(String signature, String content, int contentEncode, int items)
			throws Exception;

	List<ResultDetail> verifyDetail(String signAlgName, String signCert, String content, int contentEncode,
			String signature, String seal, Date date, String timeStamp, String tsCert, int items) throws Exception;

	String verifyDetailWithEncryptResult(String signAlgName, String signCert, String content, int contentEncode,
			String signature, String seal, Date date, String timeStamp, String tsCert, int items) throws Exception;

	Result verify(byte[] sig, byte[] digest) throws Exception;

	List<ResultDetail> verifyDetailAndroid(byte[] signatureData, byte[] contentDigest, int items,
			boolean isVerifySealEndDate) throws Exception;
}
