/*
 * Verifies certificates against trust chains listed in Config, and verifies data signatures made
 * with those certificates. Each chain property holds semicolon-separated Base64 certificates with
 * the root first. The target certificate is appended, and each certificate must verify under the
 * previous one's public key, the first under its own. verify throws on failure, while
 * verifyReturnResult reports through a Result; each signature method runs the matching chain check
 * before checking the signature. The static index, shared by all instances, remembers which chain
 * last succeeded in verify.
 */
package com.quasadex.seseal.verify.cert;

import com.tellafen.pki.Cert;
import com.tellafen.pki.CertChainVerifyException;
import com.tellafen.pki.CertCodingException;
import com.tellafen.pki.CertDateVerifyException;
import com.tellafen.pki.CertParse;
import com.tellafen.pki.CertParsingException;
import com.quasadex.seseal.Config;
import com.quasadex.seseal.verify.result.Result;
import com.quasadex.seseal.verify.result.ResultDetail;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org3.bouncycastle.jce.provider.BouncyCastleProvider;
import org3.bouncycastle.util.encoders.Base64;

public class CertVerifyLocal implements ICertVerify {
	static {
		// Registers the BouncyCastle provider when the class is loaded; Security.addProvider
		// ignores a provider whose name is already installed.
		Security.addProvider(new BouncyCastleProvider());
	}
	/**
	 * 1-based number of the chain that verify tries first on its next call; it starts at chain 1
	 * and then holds the chain that last succeeded.
	 */
	static int index = 1;
	@Override
	public void verify(String b64Cert, Date time) throws Exception {
		// A null time means the certificate's validity is checked against the current moment.
		if (time == null) {
			time = new Date();
		}
		CertParse cp = new CertParse(new Cert(Base64.decode(b64Cert)), "BC3");
		cp.checkValidity(time);
		String chainCount = Config.getProperty("cert.localverify.chaincount");
		// A missing or non-numeric count throws NumberFormatException; with a count of zero or
		// less the loop never runs and verify throws.
		int count = new Integer(chainCount);
		boolean verify = false;
		for (int i = 1; i <= count; i++) {
			try {
				// Chains are tried starting at the one stored in index, wrapping around: with
				// count 3 and index 2, i = 1, 2, 3 reads chains 2, 3, 1.
				String[] certArray = Config.getProperty(
						"cert.localverify.chaincount." + ((index + i - 2) % count + 1)).split(";");
				List<CertParse> parseList = new ArrayList<>();
				for (String cert : certArray) {
					parseList.add(new CertParse(new Cert(Base64.decode(cert)), "BC3"));
				}
				// The target certificate goes last so it is checked against the key of the final
				// certificate in the chain.
				parseList.add(cp);
				for (int j = 0; j < parseList.size(); j++) {
					CertParse parser = parseList.get(j);
					if (j == 0) {
						// The first certificate is the root and must be self-signed, so it is
						// checked with its own key.
						parser.verify(parser.getPublicKey());
					} else {
						parser.verify(parseList.get(j - 1).getPublicKey());
					}
				}
				verify = true;
				// Stores the chain that just succeeded, using the same formula that picked the
				// property, so the next call tries it first.
				index = (index + i - 2) % count + 1;
				break;
			} catch (Exception e) {
				// Any exception, including a missing chain property or a bad Base64 entry, just
				// moves on to the next chain.
				verify = false;
			}
		}
		if (!verify){
			throw new Exception("不是合法的证书");
		}
	}
	@Override
	public void verifyCertAndSignature(byte[] source, String certBase64, String signature) throws Exception {
		// The chain is checked at the current time first, and a failure there throws before the
		// signature is looked at.
		verify(certBase64, null);
		HSCertParse cp;
		try {
			cp = new HSCertParse(certBase64);
		} catch (CertParsingException e) {
			throw e;
		} catch (CertCodingException e) {
			throw e;
		}
		byte[] certByte = Base64.decode(certBase64);
		ByteArrayInputStream is = new ByteArrayInputStream(certByte);
		BufferedInputStream bis = new BufferedInputStream(is);
		try {
			// The algorithm name comes from the certificate's own signature algorithm, so the data
			// signature is checked with that same algorithm.
			Signature sign = Signature.getInstance(cp.getSigAlgName());
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// The standard X.509 factory rebuilds a certificate from the same decoded bytes so
			// that Signature.initVerify can take its public key.
			Certificate cert = cf.generateCertificate(bis);
			sign.initVerify(cert);
			sign.update(source);
			// 验证签名是否正常
			sign.verify(Base64.decode(signature));
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				is.close();
				bis.close();
			} catch (IOException e) {
				throw e;
			}
		}
	}

	@Override
	public Result verifyReturnResult(String certB64, Date time) throws Exception {
		HSCertParse cp;
		try {
			cp = new HSCertParse(certB64);
			// Only a date failure becomes a Result here; parse and coding errors propagate to the
			// caller.
			cp.checkValidity(time == null ? new Date() : time);
		} catch (CertParsingException e) {
			throw e;
		} catch (CertCodingException e) {
			throw e;
		} catch (CertDateVerifyException e) {
			return new Result(-2146697214, "证书已过期或未生效");
		}
		String chainCount = Config.getProperty("cert.localverify.chaincount");
		int count = new Integer(chainCount);
		// Unlike verify, a count of zero or less skips the chain check and accepts the
		// certificate; chains are always tried from 1 upward and index is left alone.
		boolean verify = count <= 0;
		for (int i = 1; i <= count && !verify; i++) {
			// A missing chain property throws NullPointerException out of the method rather than
			// moving on to the next chain.
			String[] certArray = Config.getProperty("cert.localverify.chaincount." + i).split(";");
			List<HSCertParse> parseList = new ArrayList<>();
			for (String cert : certArray) {
				try {
					parseList.add(new HSCertParse(cert));
				} catch (CertParsingException e) {
					throw e;
				} catch (CertCodingException e) {
					throw e;
				}
			}
			parseList.add(cp);

			boolean chainOk = true;
			// Only CertChainVerifyException marks the chain as failed; the break stops at the
			// first bad link and the outer loop then tries the next chain.
			for (int j = 0; j < parseList.size(); j++) {
				HSCertParse parser = parseList.get(j);
				if (j == 0) {
					try {
						parser.verify(parser.getPublicKey());
					} catch (CertChainVerifyException e) {
						chainOk = false;
						break;
					}
				} else {
					int k = j - 1;
					try {
						parser.verify(parseList.get(k).getPublicKey());
					} catch (CertChainVerifyException e) {
						chainOk = false;
						break;
					}
				}
			}
			verify = chainOk;
		}
		if (!verify) {
			return new Result(-2146697212, "不是合法的证书");
		}
		return new Result();
	}

	@Override
	public Result verifyCertAndSignatureReturnResult(byte[] source, String certBase64, String signature)
			throws Exception {
		// A chain or date failure is returned as it is, so the signature is checked only for an
		// accepted certificate.
		Result result = verifyReturnResult(certBase64, null);
		if (result.getResult() != 0) {
			return result;
		}
		HSCertParse cp;
		try {
			cp = new HSCertParse(certBase64);
		} catch (CertParsingException e) {
			throw e;
		} catch (CertCodingException e) {
			throw e;
		}
		byte[] certByte = Base64.decode(certBase64);
		ByteArrayInputStream is = new ByteArrayInputStream(certByte);
		BufferedInputStream bis = new BufferedInputStream(is);
		try {
			Signature sign = Signature.getInstance(cp.getSigAlgName());
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate cert = cf.generateCertificate(bis);
			sign.initVerify(cert);
			sign.update(source);
			// 验证签名是否正常
			sign.verify(Base64.decode(signature));
		} catch (Exception e) {
			// Any exception from algorithm lookup, certificate decoding or verification becomes
			// the signature failure Result instead of propagating.
			return new Result(-2146500580, "电子签名验证失败");
		} finally {
			try {
				is.close();
				bis.close();
			} catch (IOException e) {
				throw e;
			}
		}
		return new Result();
	}
	@Override
	public List<ResultDetail> verifyCertItem(String b64Cert, Date time, int item) throws Exception {
		return null;
	}

}
