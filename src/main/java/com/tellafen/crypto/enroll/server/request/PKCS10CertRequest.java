/*
 * Builds a DER PKCS#10 request in generate and exposes it as base64 through getPKCS10B64, which
 * needs a successful generate first. generate reads the container's sign public key, adds any
 * challenge password and extension attributes, signs the DER CertificationRequestInfo with the
 * container's signer under signAlg, and stores the finished request.
 */
package com.tellafen.crypto.enroll.server.request;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.exception.CryptoException;

import java.io.IOException;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.ASN1Object;
import org2.bouncycastle.asn1.ASN1ObjectIdentifier;
import org2.bouncycastle.asn1.DERBitString;
import org2.bouncycastle.asn1.DERPrintableString;
import org2.bouncycastle.asn1.DERSet;
import org2.bouncycastle.asn1.pkcs.Attribute;
import org2.bouncycastle.asn1.pkcs.CertificationRequest;
import org2.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org2.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org2.bouncycastle.asn1.x500.X500Name;
import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org2.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org2.bouncycastle.asn1.x509.X509Extensions;
import org2.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org2.bouncycastle.util.encoders.Base64;

/**
 * A PKCS#10 certificate request for a container's sign public key, signed by the container (the
 * private key stays on its device): SHA1WithRSA (or another RSA algorithm) or SM3WithSM2. The
 * challenge password and the extensions are optional attributes.
 */
public class PKCS10CertRequest {
	/**
	 * Algorithm OID written into the request for SM3WithSM2, set directly instead of looked up
	 * through DefaultSignatureAlgorithmIdentifierFinder.
	 */
	private static final ASN1ObjectIdentifier SM3_WITH_SM2 = new ASN1ObjectIdentifier("1.2.156.10197.1.501");

	private String signAlg;
	private String dn;
	private String challengePassword;
	private X509Extensions extensions;
	private byte[] pkcs10;

	public PKCS10CertRequest(String signAlg, String dn, String challengePassword, X509Extensions extensions) {
		this.signAlg = signAlg;
		this.dn = dn;
		this.challengePassword = challengePassword;
		this.extensions = extensions;
	}

	public void generate(Container container) throws CryptoException {
		try {
			// The container must return DER SubjectPublicKeyInfo bytes here; anything else fails
			// in parsing, and an IOException becomes a CryptoException.
			SubjectPublicKeyInfo publicKey = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(container.getPubKey(true)));
			ASN1EncodableVector attributes = new ASN1EncodableVector();
			if (challengePassword != null)
				attributes.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERSet(new DERPrintableString(challengePassword))));
			if (extensions != null)
				attributes.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(extensions)));
			// The attribute set is always included, as PKCS#10 requires that field; with no
			// password and no extensions it encodes as an empty SET.
			CertificationRequestInfo info = new CertificationRequestInfo(new X500Name(dn), publicKey, new DERSet(attributes));
			// The name match is case-insensitive, but the signer receives signAlg as given, so the
			// container must accept the caller's spelling.
			AlgorithmIdentifier algId = signAlg.equalsIgnoreCase("SM3WithSM2") ? new AlgorithmIdentifier(SM3_WITH_SM2)
					: new DefaultSignatureAlgorithmIdentifierFinder().find(signAlg);
			// The signature covers exactly the DER bytes of info, which is what a verifier of the
			// request recomputes.
			byte[] signature = container.createSigner(signAlg).sign(info.getDEREncoded());
			pkcs10 = new CertificationRequest(info, algId, new DERBitString(signature)).getDEREncoded();
		} catch (IOException e) {
			throw new CryptoException(e);
		}
	}

	public String getPKCS10B64() {
		// pkcs10 stays null until generate succeeds, so generate must run first.
		return new String(Base64.encode(pkcs10));
	}
}
