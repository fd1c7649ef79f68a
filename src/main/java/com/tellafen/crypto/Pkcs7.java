/*
 * Wraps CMS (PKCS#7) operations from the bundled Bouncy Castle copy into static byte-array
 * helpers. sign builds SignedData with the content embedded, and envelop encrypts bytes for one or
 * more recipient certificates. unenvelop and verifySign parse DER input back. signAndEnvelop and
 * unenvelopAndVerify chain these steps, so the enveloped payload is the whole encoded SignedData
 * rather than the raw data. Private-key work goes through the Cert object handed to the Tellafen
 * signer and recipient builders, while factories, stores and generators name the Bouncy Castle
 * provider through BC.
 */
package com.tellafen.crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org2.bouncycastle.asn1.ASN1InputStream;
import org2.bouncycastle.asn1.cms.ContentInfo;
import org2.bouncycastle.cert.X509CertificateHolder;
import org2.bouncycastle.cms.CMSEnvelopedData;
import org2.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org2.bouncycastle.cms.CMSException;
import org2.bouncycastle.cms.CMSProcessable;
import org2.bouncycastle.cms.CMSProcessableByteArray;
import org2.bouncycastle.cms.CMSSignedData;
import org2.bouncycastle.cms.CMSSignedDataGenerator;
import org2.bouncycastle.cms.CMSSignedDataParser;
import org2.bouncycastle.cms.RecipientInformation;
import org2.bouncycastle.cms.RecipientInformationStore;
import org2.bouncycastle.cms.SignerInfoGenerator;
import org2.bouncycastle.cms.SignerInformation;
import org2.bouncycastle.cms.SignerInformationStore;
import org2.bouncycastle.cms.tellafen.TellafenKeyTransEnvelopedRecipient;
import org2.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.operator.DigestCalculatorProvider;
import org2.bouncycastle.operator.OperatorCreationException;
import org2.bouncycastle.operator.tellafen.TellafenContentSignerBuilder;
import org2.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org2.bouncycastle.util.encoders.Base64;

public class Pkcs7 {

	/**
	 * Provider name given to each factory, certificate store and generator call here, so they
	 * resolve to Bouncy Castle rather than the platform default.
	 */
	private static final String BC = BouncyCastleProvider.PROVIDER_NAME;

	/**
	 * Each entry is a Base64 string of a DER X.509 certificate and becomes a key-transport
	 * recipient, so the holder of any one of the matching private keys can open the result.
	 */
	public static byte[] envelop(byte[] data, List<String> encryptCert)
	        throws OperatorCreationException, CMSException, IOException,
	        NoSuchAlgorithmException, NoSuchProviderException,
	        CertificateException {

		// An empty list yields null rather than an envelope, so callers such as signAndEnvelop
		// pass that null on.
		if(encryptCert.size() < 1) {
			return null;
		}
		CMSEnvelopedDataGenerator edGen = new CMSEnvelopedDataGenerator();
		for(String cert : encryptCert) {
			ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decode(cert));
			CertificateFactory cf = CertificateFactory.getInstance("X.509", BC);
			// One undecodable certificate aborts the whole call with an exception, and no partial
			// envelope is returned.
			X509Certificate c = (X509Certificate) cf.generateCertificate(bis);
			bis.close();
			edGen.addKeyTransRecipient(c);
		}

		// The content is encrypted with triple-DES in CBC mode under a content key that is wrapped
		// for each recipient added above.
		CMSEnvelopedData ed = edGen.generate(new CMSProcessableByteArray(data),
		        CMSEnvelopedDataGenerator.DES_EDE3_CBC, BC);

		return ed.getEncoded();

	}

	/**
	 * Decrypts for the holder of encryptCert by scanning the recipient list for the entry whose
	 * identifier matches that certificate. Returns null when no entry matches.
	 */
	public static byte[] unenvelop(byte[] data, Cert encryptCert) throws Exception, CMSException {

		ByteArrayInputStream bIn = new ByteArrayInputStream(data);
		ASN1InputStream aIn = new ASN1InputStream(bIn);
		// The input must be one DER ContentInfo, and only the first ASN.1 object read from it is
		// used.
		CMSEnvelopedData ed = new CMSEnvelopedData(ContentInfo.getInstance(aIn.readObject()));
		RecipientInformationStore recipients = ed.getRecipientInfos();

		Collection c = recipients.getRecipients();
		Iterator it = c.iterator();

		RecipientInformation recipient;
		byte[] recData = null;
		for(; it.hasNext();) {
			recipient = (RecipientInformation) it.next();
			// The recipient identifier is compared with a holder rebuilt from encryptCert's
			// encoding on each pass.
			if(recipient
			        .getRID()
			        .match(new X509CertificateHolder(encryptCert.getX509Certificate().getEncoded()))) {
				// The Tellafen recipient unwraps the content key through encryptCert. The first
				// match wins, and later entries are not tried.
				recData = recipient.getContent(new TellafenKeyTransEnvelopedRecipient(encryptCert, BC));
				break;
			}
		}

		return recData;

	}

	/**
	 * Produces SignedData with signCert as its single signer and its certificate embedded, so
	 * verifySign can find the public key without outside input.
	 */
	public static byte[] sign(byte[] data, Cert signCert)
	        throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
	        NoSuchProviderException, OperatorCreationException,
	        CertificateEncodingException, CertStoreException, CMSException,
	        IOException {

		List certList = new ArrayList();
		CMSProcessable msg = new CMSProcessableByteArray(data);

		certList.add(signCert.getX509Certificate());
		CertStore certs;
		certs = CertStore.getInstance("Collection",
		        new CollectionCertStoreParameters(certList), BC);

		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// Digests come from Bouncy Castle, while the signature itself is computed by the Tellafen
		// content signer bound to signCert.
		DigestCalculatorProvider digProvider = new JcaDigestCalculatorProviderBuilder().setProvider(BC)
		        .build();
		JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(digProvider);
		SignerInfoGenerator signerInfo = builder.build(new TellafenContentSignerBuilder().build(signCert),
		        signCert.getX509Certificate());
		gen.addSignerInfoGenerator(signerInfo);

		gen.addCertificatesAndCRLs(certs);

		// Passing true encapsulates the data inside the SignedData; verifySign reads the content
		// back from those same bytes.
		CMSSignedData s = gen.generate(msg, true, BC);
		byte[] signature = s.getEncoded();

		return signature;

	}

	/**
	 * Returns true only when there is at least one signer and each signer verifies against the
	 * certificate carried in the message itself. No chain or trust anchor is consulted here.
	 */
	public static boolean verifySign(byte[] signature) throws IOException,
	        NoSuchAlgorithmException, NoSuchProviderException, CMSException,
	        Exception, CertStoreException {

		ByteArrayInputStream bIn = new ByteArrayInputStream(signature);
		ASN1InputStream aIn = new ASN1InputStream(bIn);
		CMSSignedData s = new CMSSignedData(ContentInfo.getInstance(aIn.readObject()));

		CertStore certs = s.getCertificatesAndCRLs("Collection", BC);

		// A second, streaming parser over the same bytes exposes the encapsulated content, which
		// one read pulls into a buffer sized to the whole input.
		CMSSignedDataParser dp = new CMSSignedDataParser(signature);
		InputStream ori = dp.getSignedContent().getContentStream();
		byte[] buffer = new byte[signature.length];
		@SuppressWarnings("unused")
		int count = ori.read(buffer);

		SignerInformationStore signers = s.getSignerInfos();

		Collection c = signers.getSigners();
		// A message with no signer infos counts as unverified rather than vacuously valid.
		if(c.isEmpty()) {
			return false;
		}
		Iterator it = c.iterator();
		for(; it.hasNext();) {
			SignerInformation signer = (SignerInformation) it.next();
			// Only the first certificate that matches the signer identifier is used for the check.
			Collection<? extends Certificate> certCollection = certs.getCertificates(signer.getSID());
			Iterator<? extends Certificate> certIt = certCollection.iterator();
			X509Certificate cert = (X509Certificate) certIt.next();

			// Any failing signer ends the check with false, so the loop reaches true only after
			// every signer has passed.
			if(signer.verify(cert.getPublicKey(), BC)) {
				continue;
			} else {
				return false;
			}

		}

		return true;

	}

	/**
	 * Signs first, then encrypts the encoded SignedData, so the signer becomes visible only after
	 * decryption. Returns null when encryptCert is empty, as envelop does.
	 */
	public static byte[] signAndEnvelop(byte[] data, Cert signCert, List<String> encryptCert)
	        throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
	        NoSuchProviderException, OperatorCreationException,
	        CertStoreException, CMSException, IOException, CertificateException {

		byte[] signature = sign(data, signCert);
		return envelop(signature, encryptCert);

	}

	/**
	 * Reverses signAndEnvelop by decrypting with encryptCert and then verifying the embedded
	 * signatures. It returns only the verdict, not the recovered content.
	 */
	public static boolean unenvelopAndVerify(byte[] data, Cert encryptCert) throws CMSException,
	        Exception {

		byte[] signature = unenvelop(data, encryptCert);
		return verifySign(signature);

	}

}
