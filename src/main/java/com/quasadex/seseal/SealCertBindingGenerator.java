/*
 * Builds a SealCertBinding from a user certificate. The name is first resolved to an object
 * identifier. Then either the subject attribute or the extension for that identifier is read from
 * the certificate. That value's DER encoding is wrapped together with the binding type.
 */
package com.quasadex.seseal;

import com.quasadex.seseal.tx.seal.asn1.SealCertBinding;
import com.quasadex.seseal.tx.seal.asn1.SealExtension;
import com.tellafen.pki.CertParse;

import java.io.IOException;

import org3.bouncycastle.asn1.ASN1Encodable;
import org3.bouncycastle.asn1.ASN1Integer;
import org3.bouncycastle.asn1.ASN1ObjectIdentifier;
import org3.bouncycastle.asn1.DEROctetString;
import org3.bouncycastle.asn1.DERUTF8String;
import org3.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org3.bouncycastle.asn1.x509.X509Name;

/**
 * 生成印章与用户证书的绑定：
 * 1 按主题属性（name 为属性符号如 CN、GIVENNAME，或点分对象标识），绑定值为该属性与证书中的取值；
 * 2 按证书扩展项（name 为扩展项对象标识），绑定值为该扩展项与证书中的取值。
 */
public class SealCertBindingGenerator {
	public static ASN1Encodable generate(int type, String name, CertParse userCert) throws IOException {
		// Symbols are matched case-insensitively through X509Name's lookup table, so "CN" gives
		// 2.5.4.3. A name not found there is parsed as a dotted identifier, with any "OID." prefix
		// stripped, and a malformed string throws at that point.
		ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) X509Name.DefaultLookUp.get(name.toLowerCase());
		if (oid == null) {
			oid = new ASN1ObjectIdentifier(name.startsWith("OID.") ? name.substring(4) : name);
		}
		ASN1Encodable value;
		if (type == 1) {
			// The identifier is turned back into the symbol that getSubject expects, falling back
			// to the "OID.x.y.z" form for attributes that have no symbol.
			String symbol = SealX509Name.DefaultSymbols.get(oid);
			value = new AttributeTypeAndValue(oid, new DERUTF8String(userCert.getSubject(symbol != null ? symbol : "OID." + oid.getId())));
		} else if (type == 2) {
			byte[] ext = userCert.getExtensionValue(oid.getId());
			if (ext == null) {
				throw new IllegalArgumentException("certificate has no extension " + name);
			}
			// The raw extension bytes are wrapped again in an octet string, tagged with the
			// extension identifier.
			value = new SealExtension(oid, new DEROctetString(ext));
		} else {
			throw new IllegalArgumentException("unsupported cert binding type: " + type);
		}
		// The value is stored as DER octets, so a reader must decode certBindingValue to recover
		// the AttributeTypeAndValue or SealExtension.
		return new SealCertBinding(new ASN1Integer(type), new DEROctetString(value.toASN1Primitive().getEncoded("DER")));
	}
}
