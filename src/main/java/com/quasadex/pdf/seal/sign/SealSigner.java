/*
 * Builds a DER-encoded PKCS#7 signature over a document digest. generateSignature fills the shared
 * Signature record with document, certificate, app and host details. It then adds either the seal
 * data (auth type 0) or a decoded picture, plus optional time-display settings and an optional
 * timestamp, all read from ConfigManager on each call. Finally it passes the record and the
 * certificate to the PKCS#7 builder.
 */
package com.quasadex.pdf.seal.sign;

import android.content.Context;
import android.os.Build;

import com.quasadex.base.ConfigManager;
import com.quasadex.pdf.seal.IPDFSeal;
import com.quasadex.pdf.seal.PDFException;
import com.quasadex.pdf.seal.global.PDFCert;
import com.quasadex.pdf.seal.global.PDFSign;
import com.quasadex.pdf.seal.util.FLog;
import com.quasadex.seseal.Signature;
import com.quasadex.seseal.pkcs7.PKCS7SignartureUtil;
import com.quasadex.tsp.TSGenerator;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Date;

import org3.bouncycastle.crypto.digests.SM3Digest;
import org3.bouncycastle.util.encoders.Base64;

/**
 * 生成PKCS#7格式的签章签名：对文档摘要签名，签章（authType 0）或手写/签批图片（authType 1/2）作为签名属性；
 * 应用信息、时间显示和时间戳按签章配置（ConfigManager）
 */
public class SealSigner {
	/** 本次签名的信息（应用、主机、文档、摘要），签章后写入服务器日志 */
	public Signature mSignature = new Signature();

	private Context mContext;
	private IPDFSeal mSeal;
	private PDFCert mCert;

	public SealSigner(Context context, IPDFSeal seal, PDFCert cert) {
		mContext = context;
		mSeal = seal;
		mCert = cert;
	}

	/**
	 * 生成签名结果
	 *
	 * @param docName 文档名称
	 * @param digest 文档摘要（证书的摘要算法 SHA1 或 SM3）
	 * @param sealBase64 签章数据（盖章时），否则为null
	 * @param signinfo 手写/签批数据（签名时），否则为null
	 * @return DER编码的PKCS#7
	 */
	public byte[] generateSignature(String docName, byte[] digest, String sealBase64, PDFSign signinfo) throws PDFException {
		String digestAlg = mCert.getDigestAlgorithm();

		// Only the fields reached in this call are set on mSignature. A reused signer therefore
		// keeps earlier values, such as seal data or time styling, whenever a later call skips
		// them.
		mSignature.setVersion(1);
		mSignature.setDocName(docName);
		mSignature.setDigest(digest);
		mSignature.setDataHash(digest);
		mSignature.setDigestAlgorithm(digestAlg);
		mSignature.setCert(mCert.getCertBase64());
		mSignature.setTimeInfo(new Date());
		mSignature.setAppName(ConfigManager.getBaseSealAppName());
		mSignature.setAppVersion(ConfigManager.getBaseSealAppVersion());
		mSignature.setSoftVersionType(ConfigManager.getSealEdition());
		mSignature.setSoftVersion(ConfigManager.getBaseSealVersion());
		setHostInfo();

		if (signinfo == null) {
			mSignature.setAuthType(0);
			mSignature.setSealBase64(sealBase64);
		} else {
			mSignature.setAuthType(signinfo.getAuthType());
			mSignature.setAuthDataSum(signinfo.getAuthDataSum());
			byte[] picture = Base64.decode(signinfo.getPicture());
			// Auth type 1 stores the picture as handwriting. Any other value, such as 2, stores it
			// as annotation text.
			if (signinfo.getAuthType() == 1) {
				mSignature.setHandSignPic(picture);
			} else {
				mSignature.setTextSignPic(picture);
			}
		}

		if (ConfigManager.getShowTime()) {
			mSignature.setFormat(ConfigManager.getSealTimeFormat());
			mSignature.setFontName(ConfigManager.getSealTimeFontName());
			mSignature.setFontSize(ConfigManager.getSealTimeFontSize());
			mSignature.setColor(ConfigManager.getSealTimeFontColor());
			mSignature.setPosition(ConfigManager.getSealTimePosition());
		}

		if (ConfigManager.getSealTimestampEnable()) {
			// The timestamp request carries a hash of the digest, not the digest itself, computed
			// with the same algorithm. A null reply aborts with code 3.
			String timestamp = TSGenerator.getTSResponseBase64(ConfigManager.getSealTimestampUrl(), hash(digest, digestAlg), digestAlg, true);
			if (timestamp == null) {
				throw new PDFException(3, "获取时间戳失败");
			}
			mSignature.setTimestamp(timestamp);
		}

		try {
			return new PKCS7SignartureUtil().generatePKCS7(mSignature, mCert);
		} catch (Exception e) {
			FLog.e("生成签名结果失败 " + e);
			// Any PKCS#7 failure is logged and reported as code 4.
			throw new PDFException(4, "生成签名结果失败 " + e.getMessage());
		}
	}

	private static byte[] hash(byte[] data, String digestAlg) throws PDFException {
		// SM3 yields 32 bytes, and every other algorithm name falls back to SHA-1, which yields 20
		// bytes.
		if ("SM3".equals(digestAlg)) {
			SM3Digest sm3 = new SM3Digest();
			sm3.update(data, 0, data.length);
			byte[] out = new byte[sm3.getDigestSize()];
			sm3.doFinal(out, 0);
			return out;
		}
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (Exception e) {
			throw new PDFException(4, e.getMessage());
		}
	}

	/** 主机信息：第一个非回环网卡的IPv4地址和MAC，设备型号作主机名 */
	private void setHostInfo() {
		String ip = "127.0.0.1", mac = "00:00:00:00:00:00";
		try {
			outer:
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Loopback and down interfaces are skipped. The first 4-byte (IPv4) address sets
				// the IP, and that interface's MAC becomes colon-separated uppercase hex, so bytes
				// 0x0A, 0x1B give 0A:1B. break outer then ends the search.
				if (nif.isLoopback() || !nif.isUp())
					continue;
				for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
					if (addr.getAddress().length == 4) {
						ip = addr.getHostAddress();
						byte[] hw = nif.getHardwareAddress();
						// A null hardware address keeps the default MAC, while the IP is still
						// taken from this interface.
						if (hw != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : hw)
								sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
							mac = sb.toString();
						}
						break outer;
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as having no interface list, is logged, and the defaults set above
			// are used.
			FLog.e("读取主机信息失败");
		}
		mSignature.setHostIp(ip);
		mSignature.setHostMac(mac);
		mSignature.setComputerName(Build.MODEL);
	}
}
