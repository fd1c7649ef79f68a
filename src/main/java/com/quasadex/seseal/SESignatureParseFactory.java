/*
 * Returns the parser that matches a signature's encoding. The encoding comes either from the
 * caller's type code or, for code 100, from sniffing the first element of the outer ASN.1
 * sequence.
 */
package com.quasadex.seseal;

import com.quasadex.seseal.gm.signature.parse.GMSignaturePerser;
import com.quasadex.seseal.pkcs7.parse.PKCS7SignatureParse;
import com.quasadex.seseal.tx.signature.parse.TXSignatureParse;

import org3.bouncycastle.asn1.ASN1Encodable;
import org3.bouncycastle.asn1.ASN1Integer;
import org3.bouncycastle.asn1.ASN1ObjectIdentifier;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.util.encoders.Base64;

/**
 * 签章解析器工厂。type：0 TX签章，1 国密签章，2 PKCS#7签章，其他按结构识别
 */
public class SESignatureParseFactory {
	public static ISignatureParser getInstance(String signatureBase64, int type) throws Exception {
		// Only 100 triggers detection. Any code other than 0, 1, 2 or 100 reaches the default
		// branch and throws.
		if (type == 100) {
			// TX SealResult 以版本号开始，PKCS#7 ContentInfo 以内容类型开始，国密签章以待签名结构开始
			ASN1Encodable first = ASN1Sequence.getInstance(Base64.decode(signatureBase64)).getObjectAt(0);
			// Any first element that is neither an INTEGER nor an OBJECT IDENTIFIER, for example a
			// nested sequence, maps to 1.
			type = first instanceof ASN1Integer ? 0 : first instanceof ASN1ObjectIdentifier ? 2 : 1;
		}
		switch (type) {
		case 0:
			return new TXSignatureParse(signatureBase64);
		case 1:
			return new GMSignaturePerser(signatureBase64);
		case 2:
			return new PKCS7SignatureParse(signatureBase64);
		default:
			throw new Exception("Unknown signature type: " + type);
		}
	}
}
