/*
 * Checks that a digest of the signed content matches an expected digest value, falling back to the
 * image data when no content is given, and separately compares two digest arrays. Each failure
 * throws a VerifyException with its own numeric code.
 */
package com.quasadex.seseal.verify.signature;

import com.quasadex.seseal.verify.VerifyException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * 电子印章数字签名内容验证
 */
public class SignatureVerifyItemContent implements ISignatureVerifyItem {

	/**
	 * signatureContent takes precedence: imageData is hashed only when signatureContent is null. A
	 * content mismatch gives -2146500514, and an image mismatch gives -2146500515.
	 */
	public void verfiy(byte[] signatureContent, byte[] imageData, byte[] contentDigestValue, String contentDigestAlg)
			throws VerifyException {
		if (signatureContent != null) {
			boolean flag = false;
			try {
				flag = verifyDigest(signatureContent, contentDigestValue, contentDigestAlg);
			} catch (NoSuchAlgorithmException e) {
				// An unknown algorithm name leaves flag false, so it is reported as a digest
				// mismatch instead of propagating.
				e.printStackTrace();
			}
			if (!flag) {
				throw new VerifyException(-2146500514,
						"签名摘要错误");
			}
		} else if (imageData != null) {
			boolean flag = false;
			try {
				flag = verifyDigest(imageData, contentDigestValue, contentDigestAlg);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			if (!flag) {
				throw new VerifyException(
						-2146500515,
						"签名摘要错误");
			}
		} else {
			// nothing to digest: reported with the same code as a mismatch of the second source
			throw new VerifyException(
					-2146500515, 
					"签名摘要错误");
		}
	}

	public void verifyDigestOnly(byte[] digestOriginal, byte[] digestResult) throws VerifyException {
		// Arrays.equals treats two null arrays as equal, so that case passes, while exactly one
		// null fails.
		if (!Arrays.equals(digestOriginal, digestResult)) {
			throw new VerifyException(-2146500517,
					"电子签名验证失败");
		}
	}

	private boolean verifyDigest(byte[] source, byte[] digest, String algName) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(algName);
		byte[] summary = md.digest(source);
		// Digests of different lengths also compare unequal here.
		if (!Arrays.equals(summary, digest)) {
			return false;
		}
		return true;
	}
}
