/*
 * Wraps one time-stamp response, decoded once from Base64 in the constructor, and exposes its
 * status, failure info and the fields of its token's TSTInfo. Every getter reads the same
 * TimeStampResponse. The failure-info, accuracy and nonce getters catch any exception, such as an
 * absent token or optional field, and return null or 0. The other token getters let such a gap
 * surface as an exception. TSVerifier uses this class for the hash algorithm name and the signer
 * certificate.
 */
package com.quasadex.tsp;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import org3.bouncycastle.asn1.ASN1ObjectIdentifier;
import org3.bouncycastle.cert.X509CertificateHolder;
import org3.bouncycastle.tsp.TSPException;
import org3.bouncycastle.tsp.TimeStampResponse;
import org3.bouncycastle.util.Store;
import org3.bouncycastle.util.encoders.Base64;

public class TSParse {

	private TimeStampResponse tsResponse;

	public TSParse(String tsBase64) throws TSPException, IOException {
		// Throws if the text is not valid Base64 or the bytes do not parse as a time-stamp
		// response.
		this.tsResponse = new TimeStampResponse(Base64.decode(tsBase64));
	}

	/**
	 * 获取时间戳响应的状态码
	 * 
	 * @return 时间戳响应的状态码
	 */
	public int getStatus() {
		return tsResponse.getStatus();
	}

	/**
	 * 获取时间戳响应的状态文本
	 * 
	 * @return 时间戳响应的状态文本
	 */
	public String getStatusString() {
		return tsResponse.getStatusString();
	}

	/**
	 * 获取时间戳响应失败时的错误码
	 * 
	 * @return 错误码，无法获取时返回null
	 */
	public String getFailureInfo() {
		try {
			// A response without failure info throws here, which is caught and reported as null.
			return tsResponse.getFailInfo().toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 获取时间戳响应的序列号
	 * 
	 * @return 时间戳的序列号，为一个长整型
	 */
	public long getSerialNumber() {
		// longValue keeps only the low 64 bits, so longer serial numbers come back altered.
		return tsResponse.getTimeStampToken().getTimeStampInfo().getSerialNumber().longValue();
	}

	/**
	 * 获取时间戳响应的生成时间
	 * 
	 * @return 时间戳的生成时间
	 */
	public Date getGenTime() {
		return tsResponse.getTimeStampToken().getTimeStampInfo().getGenTime();
	}

	/**
	 * 获得时间戳生成时间中的秒，时间信息的精确度
	 * 
	 * @return 获得时间戳中时间信息的精度，以秒为单位。
	 */
	public int getAccuracySeconds() {
		try {
			// Accuracy and each of its parts are optional; if any is missing the exception yields
			// 0, so 0 means either no accuracy given or a zero value.
			return tsResponse.getTimeStampToken().getTimeStampInfo().getAccuracy().getSeconds().getValue().intValue();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 获得时间戳生成时间中的毫秒，时间信息的精确度
	 * 
	 * @return 获得时间戳中时间信息的精度，以毫秒为单位。
	 */
	public int getAccuracyMillis() {
		try {
			return tsResponse.getTimeStampToken().getTimeStampInfo().getAccuracy().getMillis().getValue().intValue();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 获得时间戳生成时间中的微秒，时间信息的精确度
	 * 
	 * @return 获得时间戳中时间信息的精度，以微秒为单位。
	 */
	public int getAccuracyMicros() {
		try {
			return tsResponse.getTimeStampToken().getTimeStampInfo().getAccuracy().getMicros().getValue().intValue();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 获取时间戳中nonce随机数
	 * 
	 * @return nonce随机数
	 */
	public Integer getNonce() {
		try {

			// Nonces wider than 32 bits keep only their low bits; an absent nonce throws and
			// returns null. TSGenerator's requests carry none.
			return tsResponse.getTimeStampToken().getTimeStampInfo().getNonce().intValue();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 获取时间戳中消息摘要的值
	 * 
	 * @return 消息摘要的值
	 */
	public byte[] getMessageImprint() {
		return tsResponse.getTimeStampToken().getTimeStampInfo().getMessageImprintDigest();
	}

	public String getHashAlgorithm() {
		ASN1ObjectIdentifier oid = tsResponse.getTimeStampToken().getTimeStampInfo().getHashAlgorithm().getAlgorithm();
		// The name returned here is what TSVerifier hands to MessageDigest.getInstance.
		return TSPUtil.getDigestAlgName(oid.getId());
	}

	/**
	 * 获取 TSA 的 安全策略OID 。简单的说也就是时间戳签发者使用时间戳签发的一个标识ID。
	 * 
	 * @return TSA 的策略OID
	 */
	public String getTsaPolicyId() {
		return tsResponse.getTimeStampToken().getTimeStampInfo().getPolicy().getId();
	}

	public byte[] getCert() {
		Store store = tsResponse.getTimeStampToken().getCertificates();
		// Matches certificates against the token's signer identifier; only the first match is
		// used, and null is returned when none matches.
		Collection certs = store.getMatches(tsResponse.getTimeStampToken().getSID());
		if (certs.size() != 0) {
			X509CertificateHolder cert = (X509CertificateHolder) certs.iterator().next();
			try {
				return cert.getEncoded();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	public String getCertBase64() {
		if (getCert() == null)
			return null;
		// getCert is evaluated twice, so the certificate is looked up and encoded again for the
		// result.
		return new String(Base64.encode(getCert()));
	}

}
