/*
 * Checks an RFC 3161 time-stamp response for status, digest match, signature and signer
 * certificate. verify runs a fixed sequence and returns the first failing Result, or a default
 * Result when all pass. verifyDetail runs only the checks selected by bit flags and collects one
 * ResultDetail per check. Both hash the caller's digest argument with the token's own algorithm
 * and compare it with the message imprint in constant time. Signature checks take the certificate
 * from the tsCert argument or, when it is null, from the token through TSParse.
 */
package com.quasadex.tsp;

import com.quasadex.seseal.verify.cert.CertVerifyFactory;
import com.quasadex.seseal.verify.cert.ICertVerify;
import com.quasadex.seseal.verify.result.Result;
import com.quasadex.seseal.verify.result.ResultDetail;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org3.bouncycastle.cert.X509CertificateHolder;
import org3.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org3.bouncycastle.jce.provider.BouncyCastleProvider;
import org3.bouncycastle.tsp.TSPException;
import org3.bouncycastle.tsp.TimeStampResponse;
import org3.bouncycastle.util.Arrays;
import org3.bouncycastle.util.encoders.Base64;

public class TSVerifier {
	static {
		// Registered once when the class loads, so the signer verifier built with provider name
		// "BC" can find it.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * 验证时间戳的有效性
	 * <p>
	 * 说明：验证时间戳的状态、杂凑值以及时间戳的签名正确性
	 * </p>
	 * 
	 * 
	 * @param tsBase64
	 *            base64格式的时间戳
	 * @param digest
	 *            杂凑值或数据
	 * @param tsCert
	 *            时间戳证书(Base64),如果时间戳中含有证书则可不输入
	 * @return 结果
	 * @throws Exception
	 *             验证过程中发生的异常
	 */
	public static Result verify(String tsBase64, byte[] digest, String tsCert) throws Exception {
		TimeStampResponse tsResponse;
		try {
			// Parse errors are rethrown as a plain Exception carrying only the message.
			tsResponse = new TimeStampResponse(Base64.decode(tsBase64));
		} catch (TSPException e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
		if (tsResponse.getTimeStampToken() != null) {
			// 时间戳状态
			if (tsResponse.getStatus() != 0 && tsResponse.getStatus() != 1)
				return new Result(-2146500559, "时间戳状态无效");

			// 时间戳杂凑值
			if (digest != null) {
				byte[] intsDigest = tsResponse.getTimeStampToken().getTimeStampInfo().getMessageImprintDigest();
				TSParse tsParse = new TSParse(tsBase64);
				// The digest argument is hashed again here, so the caller passes the data whose
				// hash the imprint holds.
				MessageDigest md = MessageDigest.getInstance(tsParse.getHashAlgorithm());
				byte[] summary = md.digest(digest);
				// constantTimeAreEqual also returns false when the lengths differ.
				if (intsDigest == null || !Arrays.constantTimeAreEqual(summary, intsDigest))
					return new Result(-2146500558, "摘要数据与时间戳不匹配");
			}

			// 验证时间戳证书，结果不影响返回值
			TSParse parse = null;
			try {
				parse = new TSParse(tsBase64);
			} catch (TSPException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			byte[] tsCertByte = null;
			if (tsCert == null)
				tsCertByte = parse.getCert();
			else
				tsCertByte = Base64.decode(tsCert);
			// Any failure of the certificate check is caught and ignored; the outcome never
			// changes the returned Result.
			ICertVerify verifier = CertVerifyFactory.getInstance();
			try {
				verifier.verify(new String(Base64.encode(tsCertByte)), new Date());
			} catch (Exception e1) {
			}

			// 时间戳签名验证
			try {
				// The signature is checked against the chosen certificate bytes; any failure,
				// including a certificate that cannot be parsed, gives result 32.
				tsResponse.getTimeStampToken().validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC")
						.build(new org3.bouncycastle.cert.X509CertificateHolder(tsCertByte)));
			} catch (Exception e) {
				return new Result(32, "时间戳签名验证失败");
			}
		} else {
			// 没有时间戳：无论状态为何（拒绝、等待……）都无效
			return new Result(-2146500559, "时间戳状态无效");
		}
		return new Result();
	}

	/**
	 * 验证时间戳的有效性
	 * <p>
	 * 说明：按验证项验证时间戳的状态、签名、证书以及杂凑值
	 * </p>
	 * 
	 * @param tsBase64
	 *            base64格式的时间戳
	 * @param digest
	 *            时间戳杂凑值或数据
	 * @param tsCert
	 *            时间戳证书
	 * @param item
	 *            验证项
	 * @return 验证结果
	 * @throws Exception
	 *             验证过程中发生的异常
	 */
	public static List<ResultDetail> verifyDetail(String tsBase64, byte[] digest, String tsCert, int item)
			throws Exception {
		TimeStampResponse tsResponse;
		try {
			tsResponse = new TimeStampResponse(Base64.decode(tsBase64));
		} catch (TSPException e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}
		// Parsed up front for the token's certificate and, in the digest check, its hash algorithm
		// name.
		TSParse parse = new TSParse(tsBase64);
		List<ResultDetail> list = new ArrayList<ResultDetail>();
		byte[] tsCertByte = null;
		if (tsCert == null) {
			if (tsResponse.getTimeStampToken() != null)
				tsCertByte = parse.getCert();
		} else
			tsCertByte = Base64.decode(tsCert);

		// With no check bits set, the result is an empty list.
		if (item == 0) {
			return list;
		}

		// Example: item 0xF0 runs all four checks and appends status, signature, certificate and
		// digest entries in that order; item 0x50 yields only the status and certificate entries.
		// Bits below 0x10 select nothing.
		if ((item & 0x10) == 16) {// 时间戳状态
			if (tsResponse.getStatus() != 0 && tsResponse.getStatus() != 1)
				list.add(new ResultDetail(16, -2146500518, "签章状态错误"));
			else
				list.add(new ResultDetail(16));
		}
		if ((item & 0x20) == 32) {// 时间戳签名
			try {
				// A missing token or certificate throws inside this block and is recorded as a
				// signature failure.
				tsResponse.getTimeStampToken().validate(new JcaSimpleSignerInfoVerifierBuilder()
						.setProvider("BC3").build(new org3.bouncycastle.cert.X509CertificateHolder(tsCertByte)));
				list.add(new ResultDetail(32));
			} catch (Exception e) {
				list.add(new ResultDetail(32, -2146500553, "时间戳签名验证失败"));
			}
		}
		if ((item & 0x40) == 64) {// 时间戳证书
			ICertVerify verifier = CertVerifyFactory.getInstance();
			try {
				// Unlike verify, this outcome is recorded as a pass or failure entry.
				verifier.verify(new String(Base64.encode(tsCertByte)), new Date());
				list.add(new ResultDetail(64));
			} catch (Exception e) {
				list.add(new ResultDetail(64, -2146697208, "证书验证失败"));
			}
		}
		if ((item & 0x80) == 128) {// 时间戳杂凑值
			// A digest with no token to compare against counts as a mismatch.
			if (digest != null && tsResponse.getTimeStampToken() == null) {
				list.add(new ResultDetail(128, -2146500558, "摘要数据与时间戳不匹配"));
			} else if (digest != null) {
				byte[] intsDigest = tsResponse.getTimeStampToken().getTimeStampInfo().getMessageImprintDigest();
				String digestAlg = parse.getHashAlgorithm();
				// A 20-byte imprint is SHA-1's output length, while SM3 yields 32 bytes, so an
				// imprint of that length labelled SM3 is compared against a SHA-1 hash of the
				// data.
				if (intsDigest.length == 20 && digestAlg.equals("SM3"))
					digestAlg = "SHA1";
				MessageDigest md = MessageDigest.getInstance(digestAlg);
				byte[] summary = md.digest(digest);
				if (intsDigest == null || !Arrays.constantTimeAreEqual(summary, intsDigest))
					list.add(new ResultDetail(128, -2146500558, "摘要数据与时间戳不匹配"));
				else
					list.add(new ResultDetail(128));
			} else {
				// With no digest supplied, the check is recorded as passed.
				list.add(new ResultDetail(128));
			}
		}
		return list;
	}
}
