/*
 * Checks that a signer certificate belongs to a seal. If the parsed seal holds a certificate, both
 * must decode to equal bytes. Otherwise the seal binding type chooses the comparison: 1 uses a
 * subject item of the signer certificate, 2 uses an extension value wrapped in DEROctetString and
 * rendered as text, and any other type fails. Errors count as not bound.
 */
package com.quasadex.seseal.verify.signature;

import com.quasadex.seseal.ISealParser;
import com.quasadex.seseal.SESealParseFactory;
import com.quasadex.seseal.verify.VerifyException;
import com.tellafen.pki.Cert;
import com.tellafen.pki.CertParse;

import java.security.Security;
import java.util.Arrays;

import org3.bouncycastle.asn1.DEROctetString;
import org3.bouncycastle.jce.provider.BouncyCastleProvider;
import org3.bouncycastle.util.encoders.Base64;

/**
 * 签章人证书与印章绑定验证：国密印章比对印章中的用户证书，TX印章比对绑定的主题属性或扩展项
 */
public class SignatureVerfiyItemCertBinded implements ISignatureVerifyItem {
	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	public void verify(String signCert, String seal) throws VerifyException {
		boolean bound;
		try {
			ISealParser parser = SESealParseFactory.getInstance(seal);
			if (parser.getCert() != null) {
				bound = Arrays.equals(Base64.decode(parser.getCert()), Base64.decode(signCert));
			} else {
				CertParse cp = new CertParse(new Cert(signCert), "BC3");
				String name = parser.getCertBindingName();
				if (parser.getCertBindingType() == 1) {
					bound = parser.getCertBindingValue().equals(cp.getSubject(name));
				} else if (parser.getCertBindingType() == 2) {
					byte[] ext = cp.getExtensionValue(name);
					// A missing extension fails here instead of being compared.
					bound = ext != null && parser.getCertBindingValue().equals(new DEROctetString(ext).toString());
				} else {
					bound = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			bound = false;
		}
		if (!bound) {
			throw new VerifyException(-2146500519, "印章与签章人证书不匹配");
		}
	}
}
