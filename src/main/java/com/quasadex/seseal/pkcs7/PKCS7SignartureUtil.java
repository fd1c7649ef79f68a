/*
 * Builds a DER-encoded PKCS#7 SignedData structure for an electronic seal signature from a
 * Signature value object and an IDoSign signer, and turns Base64 text back into a Signature
 * through PKCS7SignatureParse. generatePKCS7 assembles the version, the digest algorithm set, the
 * content info, the certificate set and one signer info, then wraps them in an outer ContentInfo.
 * genCertificateChain stores the decoded certificate in signCert, which genSignerInfo then reads
 * for issuer, serial number and public-key algorithm. The authenticated attributes are DER-encoded
 * and handed to IDoSign.sign, and its output becomes the signature value. The fields digestalgos
 * and signCert are rewritten on every generation, so calls on one instance share them.
 */
package com.quasadex.seseal.pkcs7;

import com.quasadex.seseal.DigestAlgorithmUtil;
import com.quasadex.seseal.IDoSign;
import com.quasadex.seseal.ISESignatureUtil;
import com.quasadex.seseal.SealObjectIdentifiers;
import com.quasadex.seseal.SealX509Util;
import com.quasadex.seseal.Signature;
import com.quasadex.seseal.pkcs7.parse.PKCS7SignatureParse;
import com.quasadex.seseal.tx.signature.asn1.AppInfo;
import com.quasadex.seseal.tx.signature.asn1.HostInfo;
import com.quasadex.seseal.tx.signature.asn1.SealIssuerAndSerialNumber;
import com.quasadex.seseal.tx.signature.asn1.SealSoftVersion;
import com.quasadex.seseal.tx.signature.asn1.SignTimeShow;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1InputStream;
import org3.bouncycastle.asn1.ASN1Integer;
import org3.bouncycastle.asn1.ASN1ObjectIdentifier;
import org3.bouncycastle.asn1.ASN1OutputStream;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.ASN1TaggedObject;
import org3.bouncycastle.asn1.DERBitString;
import org3.bouncycastle.asn1.DERIA5String;
import org3.bouncycastle.asn1.DERNull;
import org3.bouncycastle.asn1.DEROctetString;
import org3.bouncycastle.asn1.DERSequence;
import org3.bouncycastle.asn1.DERSet;
import org3.bouncycastle.asn1.DERTaggedObject;
import org3.bouncycastle.asn1.DERUTF8String;
import org3.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org3.bouncycastle.asn1.tsp.TimeStampResp;
import org3.bouncycastle.asn1.x500.X500Name;
import org3.bouncycastle.asn1.x509.Time;
import org3.bouncycastle.jce.X509Principal;
import org3.bouncycastle.util.encoders.Base64;

/**
 * PKCS#7 格式电子签名的生成与解析
 *
 */
public class PKCS7SignartureUtil implements ISESignatureUtil {

	/**
	 * Written as the SignedData version integer.
	 */
	private int version = 1;
	/**
	 * Rebuilt by each genDigestalgos call from a single algorithm name, so it holds exactly one
	 * entry.
	 */
	private Set<String> digestalgos;

	/**
	 * Written as the first element of the SignerInfo.
	 */
	private int signerversion = 1;

	/**
	 * When null, the ContentInfo carries only the data type OID and no content, so the signed
	 * document itself is not embedded.
	 */
	private byte[] RSAdata;

	/**
	 * Assigned by genCertificateChain and read by genSignerInfo, which is why certificates must be
	 * built before signer infos.
	 */
	private X509Certificate signCert;

	/**
	 * Body elements are added in SignedData field order. The certificates step must come before
	 * the signer info step, because it sets signCert.
	 */
	public byte[] generatePKCS7(Signature signature, IDoSign sign) throws Exception {

		ASN1EncodableVector body = new ASN1EncodableVector();

		body.add(new ASN1Integer(this.version));// version
		body.add(new DERSet(genDigestalgos(signature.getDigestAlgorithm())));// digestalgos
		body.add(genContentInfo());// genContentInfo
		// The false flag makes the [0] tag implicit, so it replaces the SET tag of the certificate
		// set.
		body.add(new DERTaggedObject(false, 0, genCertificateChain(signature.getCert())));// certificates
		body.add(new DERSet(new DERSequence(genSignerInfo(signature, sign))));// signerinfos

		ASN1EncodableVector whole = new ASN1EncodableVector();
		// signedData content type; the body follows under an explicit [0] tag, as ContentInfo
		// requires.
		whole.add(new ASN1ObjectIdentifier("1.2.840.113549.1.7.2"));
		whole.add(new DERTaggedObject(0, new DERSequence(body)));

		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		ASN1OutputStream dout = new ASN1OutputStream(bOut);
		dout.writeObject(new DERSequence(whole));
		dout.close();
		return bOut.toByteArray();
	}

	/**
	 * Returns the same Base64 text as SESignatureToBase64.
	 */
	public String generatePKCS7Base64(Signature signature, IDoSign sign) throws Exception {
		byte[] p7 = generatePKCS7(signature, sign);
		return new String(Base64.encode(p7));
	}

	/**
	 * Each AlgorithmIdentifier is a SEQUENCE of the algorithm OID and a NULL parameter.
	 */
	private ASN1EncodableVector genDigestalgos(String digestAlgorithm) {
		digestalgos = new HashSet<String>();
		digestalgos.add(digestAlgorithm);

		ASN1EncodableVector digestAlgorithms = new ASN1EncodableVector();
		Iterator<String> it = digestalgos.iterator();

		while (it.hasNext()) {
			ASN1EncodableVector algos = new ASN1EncodableVector();
			algos.add(DigestAlgorithmUtil.getAlgorithmIdentifier((String) it.next()));
			algos.add(DERNull.INSTANCE);
			digestAlgorithms.add(new DERSequence(algos));
		}
		return digestAlgorithms;
	}

	private DERSequence genContentInfo() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1ObjectIdentifier("1.2.840.113549.1.7.1"));
		if (RSAdata != null) {
			v.add(new DERTaggedObject(0, new DEROctetString(RSAdata)));
		}
		DERSequence contentinfo = new DERSequence(v);

		return contentinfo;
	}

	/**
	 * Fails with a decoding or CertificateException if the Base64 text is not a valid X.509
	 * certificate. The parse goes through the BC3 provider, which must already be registered, or
	 * NoSuchProviderException is thrown.
	 */
	private DERSet genCertificateChain(String cert) throws CertificateException, NoSuchProviderException, IOException {

		CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC3");

		byte[] certByte = Base64.decode(cert);
		ByteArrayInputStream is = new ByteArrayInputStream(certByte);
		BufferedInputStream bis = new BufferedInputStream(is);
		X509Certificate x509cert = (X509Certificate) cf.generateCertificate(bis);
		is.close();
		bis.close();
		signCert = x509cert;

		ASN1EncodableVector v = new ASN1EncodableVector();
		List<X509Certificate> certs = new ArrayList<>();
		certs.add(x509cert);

		Iterator<X509Certificate> it = certs.iterator();
		while (it.hasNext()) {
			// Re-reads the certificate's DER encoding as an ASN.1 object so it can be placed in
			// the DER set unchanged.
			ASN1InputStream tempstream = new ASN1InputStream(new ByteArrayInputStream(it.next().getEncoded()));
			v.add(tempstream.readObject());
		}

		DERSet dercertificates = new DERSet(v);

		return dercertificates;
	}

	private ASN1EncodableVector genSignerInfo(Signature signature, IDoSign sign) throws Exception {
		ASN1EncodableVector v = new ASN1EncodableVector();

		ASN1EncodableVector signerinfo = new ASN1EncodableVector();
		signerinfo.add(new ASN1Integer(signerversion));

		v = new ASN1EncodableVector();
		// 端实体证书Signer

		ASN1InputStream in = new ASN1InputStream(new ByteArrayInputStream(signCert.getTBSCertificate()));
		// TBSCertificate starts with an optional explicit [0] version. When it is present the
		// issuer is at index 3 (version, serial, signature algorithm, issuer), otherwise at index
		// 2.
		ASN1Sequence seq = (ASN1Sequence) in.readObject();
		// issuer
		ASN1Primitive signCertIssuer = (ASN1Primitive) seq.getObjectAt((seq.getObjectAt(0) instanceof ASN1TaggedObject) ? 3 : 2);
		v.add(signCertIssuer);
		// Issuer name plus certificate serial form the IssuerAndSerialNumber that identifies the
		// signer.
		v.add(new ASN1Integer(signCert.getSerialNumber()));
		signerinfo.add(new DERSequence(v));

		v = new ASN1EncodableVector();
		// Uses the same algorithm name as genDigestalgos, so the signer info matches the
		// SignedData digest set.
		v.add(DigestAlgorithmUtil.getAlgorithmIdentifier(signature.getDigestAlgorithm()));
		v.add(DERNull.INSTANCE);
		signerinfo.add(new DERSequence(v));

		// The same set is used twice: it is stored under an implicit [0] tag, and its plain SET
		// encoding is what gets signed, as PKCS#7 requires for authenticated attributes.
		DERSet authenticatedAttribute = genAuthenticatedAttribute(signature);

		signerinfo.add(new DERTaggedObject(false, 0, authenticatedAttribute));

		v = new ASN1EncodableVector();

		// The signature algorithm is derived from the certificate's public key, not from the
		// Signature object.
		v.add(SealX509Util.getAlgorithmOID(SealX509Util.getSignAlgOfCertPubKey(signCert)));
		v.add(DERNull.INSTANCE);
		signerinfo.add(new DERSequence(v));

		byte[] signValue = genSignedValue(authenticatedAttribute.getEncoded("DER"), sign);
		signerinfo.add(new DEROctetString(signValue));

		// Unauthenticated attributes are added only when some display setting differs from its
		// default. For example, format 0, null font name, size 0, color 0 and null position leave
		// them out entirely.
		if (signature.getFormat() != 0 || signature.getFontName() != null || signature.getFontSize() != 0 || signature.getColor() != 0 || signature.getPosition() != null) {

			DERSet unAuthenticatedAttribute = genUnAuthenticatedAttribute(signature);

			signerinfo.add(new DERTaggedObject(false, 1, unAuthenticatedAttribute));
		}
		return signerinfo;
	}

	/**
	 * Attributes are collected in order: content type, message digest, seal data (authType 0),
	 * time or timestamp, application, document, host, software version, auth type, then auth
	 * summary and type-specific info. A DER set sorts its elements by encoding, so this order does
	 * not fix the output order.
	 */
	private DERSet genAuthenticatedAttribute(Signature signature) throws IOException {

		ASN1EncodableVector authenticatedAttributesV = new ASN1EncodableVector();
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1ObjectIdentifier("1.2.840.113549.1.9.3"));
		v.add(new DERSet(new ASN1ObjectIdentifier("1.2.840.113549.1.7.1")));
		authenticatedAttributesV.add(new DERSequence(v));

		v = new ASN1EncodableVector();
		v.add(PKCSObjectIdentifiers.pkcs_9_at_messageDigest);
		// The digest is taken as given from the Signature and is not computed here.
		v.add(new DERSet(new DEROctetString(signature.getDigest())));
		authenticatedAttributesV.add(new DERSequence(v));

		// Only authType 0 carries seal data: the seal bytes when Base64 text is present, otherwise
		// the seal issuer and serial number.
		if (signature.getAuthType() == 0) {
			// 加入签章图片或者签章信息
			String sealBase64 = signature.getSealBase64();
			v = new ASN1EncodableVector();
			if (sealBase64 != null) {
				v.add(SealObjectIdentifiers.seal);
				byte[] sealbytes = Base64.decode(sealBase64.getBytes());
				v.add(new DERSet(new DEROctetString(sealbytes)));
				authenticatedAttributesV.add(new DERSequence(v));
			} else {
				v.add(SealObjectIdentifiers.sealIssuerAndSerialNumber);
				// getSealSn is parsed with Long.valueOf, so a non-numeric or out-of-range serial
				// throws NumberFormatException.
				SealIssuerAndSerialNumber sealIssuerAndSerialNumber = new SealIssuerAndSerialNumber(X500Name.getInstance(new X509Principal(signature.getSealIssuer().toString()).getEncoded()),
						new ASN1Integer(Long.valueOf(signature.getSealSn())));
				v.add(new DERSet(new DEROctetString(sealIssuerAndSerialNumber)));
				authenticatedAttributesV.add(new DERSequence(v));
			}
		}

		v = new ASN1EncodableVector();
		// A supplied timestamp takes precedence over local time. The decoded bytes must parse as a
		// TimeStampResp, or getInstance fails.
		if (signature.getTimestamp() != null) {
			v.add(SealObjectIdentifiers.timeStamp);
			v.add(new DERSet(new DEROctetString(TimeStampResp.getInstance(Base64.decode(signature.getTimestamp())))));
			authenticatedAttributesV.add(new DERSequence(v));
		} else {
			v.add(SealObjectIdentifiers.time);
			v.add(new DERSet(new DEROctetString(new Time(signature.getTimeInfo()))));
			authenticatedAttributesV.add(new DERSequence(v));
		}

		v = new ASN1EncodableVector();
		v.add(SealObjectIdentifiers.appInfo);
		// Each attribute value is an OCTET STRING holding the DER encoding of the structure,
		// placed in a single-element SET.
		v.add(new DERSet(new DEROctetString(new AppInfo(new DERUTF8String(signature.getAppName()), new DERUTF8String(signature.getAppVersion())))));
		authenticatedAttributesV.add(new DERSequence(v));

		v = new ASN1EncodableVector();
		v.add(SealObjectIdentifiers.docName);
		v.add(new DERSet(new DEROctetString(new DERUTF8String(signature.getDocName()))));
		authenticatedAttributesV.add(new DERSequence(v));

		v = new ASN1EncodableVector();
		v.add(SealObjectIdentifiers.hostInfo);
		HostInfo hostInfo = new HostInfo(new DERIA5String(signature.getHostIp()), new DERIA5String(signature.getHostMac()), new DERUTF8String(signature.getComputerName()));
		v.add(new DERSet(new DEROctetString(hostInfo)));
		authenticatedAttributesV.add(new DERSequence(v));

		v = new ASN1EncodableVector();
		v.add(SealObjectIdentifiers.sealSoftVeriosnAttribute);
		// The software version type is widened through Long and BigInteger to become an INTEGER.
		v.add(new DERSet(new DEROctetString(new SealSoftVersion(new ASN1Integer(BigInteger.valueOf(Long.valueOf(signature.getSoftVersionType()))), new DERUTF8String(signature.getSoftVersion())))));
		authenticatedAttributesV.add(new DERSequence(v));

		v = new ASN1EncodableVector();
		v.add(SealObjectIdentifiers.authDataType);
		v.add(new DERSet(new DEROctetString(new ASN1Integer(signature.getAuthType()))));
		authenticatedAttributesV.add(new DERSequence(v));

		// A nonzero authType adds an auth summary. Types 1 and 2 also add hand- or text-signature
		// info; other nonzero values get only the summary.
		if (signature.getAuthType() != 0) {

			v = new ASN1EncodableVector();
			v.add(SealObjectIdentifiers.authDataSum);
			v.add(new DERSet(new DEROctetString(new DERUTF8String(signature.getAuthDataSum()))));
			authenticatedAttributesV.add(new DERSequence(v));

			if (signature.getAuthType() == 1) {

				v = new ASN1EncodableVector();
				// The hand-signature picture is nested as an OCTET STRING around a SEQUENCE of
				// SEQUENCE of SEQUENCE of OID and bytes. A parser must follow this exact nesting.
				if (signature.getHandSignPic() != null) {
					ASN1EncodableVector v2 = new ASN1EncodableVector();
					v2.add(SealObjectIdentifiers.handSignPic);
					v2.add(new DEROctetString(signature.getHandSignPic()));
					DERSequence seq1 = new DERSequence(v2);
					DERSequence attr = new DERSequence(seq1);

					v.add(new DEROctetString(new DERSequence(attr)));
				}
				if (signature.getHandSignPicMD() != null) {
					ASN1EncodableVector v2 = new ASN1EncodableVector();
					// Unlike the picture entry, the OID here is wrapped in its own SET.
					v2.add(new DERSet(SealObjectIdentifiers.handSignPicMD));
					v2.add(new DERSet(new DEROctetString(new DERIA5String(signature.getHandSignPicMD()))));
					v.add(new DEROctetString(new DERSequence(v2)));
				}

				ASN1EncodableVector v2 = new ASN1EncodableVector();
				v2.add(SealObjectIdentifiers.handSignInfo);
				// If neither picture nor digest is present, the info attribute still appears, with
				// an empty SET.
				v2.add(new DERSet(v));
				authenticatedAttributesV.add(new DERSequence(v2));

			} else if (signature.getAuthType() == 2) {
				v = new ASN1EncodableVector();
				if (signature.getTextSignPic() != null) {
					ASN1EncodableVector v2 = new ASN1EncodableVector();
					v2.add(SealObjectIdentifiers.textSignPic);
					// The text-signature picture is stored as a BIT STRING, not an OCTET STRING as
					// in the hand-signature branch.
					v2.add(new DERSet(new DERBitString(signature.getTextSignPic())));
					v.add(new DERSequence(v2));
				}
				if (signature.getTextSignPicMD() != null) {
					ASN1EncodableVector v2 = new ASN1EncodableVector();
					v2.add(SealObjectIdentifiers.textSignPicMD);
					v2.add(new DERSet(new DEROctetString(new DERIA5String(signature.getTextSignPicMD()))));
					v.add(new DERSequence(v2));
				}

				ASN1EncodableVector v2 = new ASN1EncodableVector();
				v2.add(SealObjectIdentifiers.textSignInfo);
				v2.add(new DERSet(v));
				authenticatedAttributesV.add(new DERSequence(v2));

			}
		}

		return new DERSet(authenticatedAttributesV);
	}

	/**
	 * A null font name or position becomes an empty UTF8 string, and the numeric settings become
	 * INTEGERs. The result is a set holding one signTimeShow attribute.
	 */
	private DERSet genUnAuthenticatedAttribute(Signature signature) throws IOException {
		ASN1EncodableVector unAuthenticatedAttributesV = new ASN1EncodableVector();

		SignTimeShow signTimeShow = new SignTimeShow(new ASN1Integer(BigInteger.valueOf(Long.valueOf(signature.getFormat()))), new DERUTF8String(signature.getFontName() == null ? "" : signature.getFontName()),
				new ASN1Integer(BigInteger.valueOf(Long.valueOf(signature.getFontSize()))), new ASN1Integer(BigInteger.valueOf(Long.valueOf(signature.getColor()))),
				new DERUTF8String(signature.getPosition() == null ? "" : signature.getPosition()));

		ASN1EncodableVector signTimeShowAttr = new ASN1EncodableVector();
		signTimeShowAttr.add(SealObjectIdentifiers.signTimeShow);
		signTimeShowAttr.add(new DERSet(new DEROctetString(signTimeShow)));
		unAuthenticatedAttributesV.add(new DERSequence(signTimeShowAttr));

		return new DERSet(unAuthenticatedAttributesV);
	}

	private byte[] genSignedValue(byte[] tbsSign, IDoSign sign) throws Exception {
		// Whatever bytes the signer returns are stored unchanged as the SignerInfo signature
		// value.
		byte[] out = sign.sign(tbsSign);

		return out;
	}

	@Override
	public String SESignatureToBase64(Signature signature, IDoSign sign) throws Exception {

		return new String(Base64.encode(this.generatePKCS7(signature, sign)));
	}

	/**
	 * Any failure is printed and turned into a null return, so callers must check for null.
	 */
	@Override
	public Signature parseSignature(String signatureBase64) {
		try {
			PKCS7SignatureParse sealResultParse = new PKCS7SignatureParse(signatureBase64);
			Signature signature = new Signature(sealResultParse);
			return signature;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public byte[] SESignatureToBytes(Signature signature, IDoSign sign) throws Exception {
		return this.generatePKCS7(signature, sign);
	}

}
