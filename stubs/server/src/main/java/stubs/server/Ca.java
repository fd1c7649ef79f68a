/*
 * Keeps one PKCS#12 key store holding two self-signed roots (aliases rsa and sm2) and a timestamp
 * key under alias tsa. The store is loaded from dataDir/ca.p12 when that file exists; otherwise
 * all three are generated and the store is written to a temporary file that is then renamed into
 * place. Both issue methods go through sign, which uses isSm2 on the subject key to pick the RSA
 * or SM2 root. It builds a one-year end-entity certificate with a random serial in 1..2^63 and
 * records it in the issued map and under dataDir/certs. The TSA certificate is the only one signed
 * with an extended key usage, and it is not recorded. On reload the issued map is rebuilt from
 * those .cer files, and a null dataDir keeps everything in memory only.
 */
package stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Stands in for the certificate authority behind the enrolment and timestamp servers: an RSA CA
 * (SHA256withRSA) and an SM2 CA (SM3withSM2, GM/T 0015 certificates on curve sm2p256v1), and the
 * timestamp authority's certificate from the RSA CA. Made at start, or kept in dataDir/ca.p12.
 * Issued certificates are kept in memory (and in dataDir/certs/SERIAL.cer).
 */
public final class Ca {

	static final BouncyCastleProvider BC = new BouncyCastleProvider();

	public static final int SIGN_USAGE = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
	public static final int ENCRYPT_USAGE = KeyUsage.keyEncipherment | KeyUsage.dataEncipherment;

	private static final char[] STORE_PASSWORD = "stand-in".toCharArray();
	private static final long DAY = 24L * 3600 * 1000;

	private final SecureRandom random = new SecureRandom();
	private final File dataDir;
	private final KeyStore store;
	private final Map<BigInteger, X509Certificate> issued = new ConcurrentHashMap<>();

	public Ca(File dataDir) throws IOException, GeneralSecurityException {
		this.dataDir = dataDir;
		store = KeyStore.getInstance("PKCS12", BC);
		File file = dataDir == null ? null : new File(dataDir, "ca.p12");
		if (file != null && file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				store.load(in, STORE_PASSWORD);
			}
			File certs = new File(dataDir, "certs");
			for (File f : certs.exists() ? certs.listFiles() : new File[0]) {
				X509Certificate c = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509", BC)
						.generateCertificate(new java.io.ByteArrayInputStream(Files.readAllBytes(f.toPath())));
				issued.put(c.getSerialNumber(), c);
			}
			return;
		}
		store.load(null, null);
		makeRoot("rsa", rsaKeyPair(), "CN=Stand-in RSA CA,O=Stand-in,C=CN");
		makeRoot("sm2", sm2KeyPair(), "CN=Stand-in SM2 CA,O=Stand-in,C=CN");
		KeyPair tsa = rsaKeyPair();
		X509Certificate tsaCert = sign(false, SubjectPublicKeyInfo.getInstance(tsa.getPublic().getEncoded()),
				new X500Name("CN=Stand-in TSA,O=Stand-in,C=CN"), SIGN_USAGE, KeyPurposeId.id_kp_timeStamping);
		store.setKeyEntry("tsa", tsa.getPrivate(), STORE_PASSWORD, new Certificate[] { tsaCert, caCert(false) });
		if (file != null) {
			dataDir.mkdirs();
			File tmp = new File(dataDir, "ca.p12.tmp");
			try (OutputStream out = new FileOutputStream(tmp)) {
				store.store(out, STORE_PASSWORD);
			}
			Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
		}
	}

	private void makeRoot(String alias, KeyPair kp, String dn) throws GeneralSecurityException, IOException {
		X500Name name = new X500Name(dn);
		Date now = new Date();
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(name, serial(), new Date(now.getTime() - DAY),
				new Date(now.getTime() + 3650 * DAY), name, SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()));
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		b.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(kp.getPublic()));
		X509Certificate cert = convert(b, alias.equals("sm2"), kp.getPrivate());
		store.setKeyEntry(alias, kp.getPrivate(), STORE_PASSWORD, new Certificate[] { cert });
	}

	public KeyPair rsaKeyPair() throws GeneralSecurityException {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", BC);
		g.initialize(2048, random);
		return g.generateKeyPair();
	}

	public KeyPair sm2KeyPair() throws GeneralSecurityException {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
		g.initialize(new ECGenParameterSpec("sm2p256v1"), random);
		return g.generateKeyPair();
	}

	public X509Certificate caCert(boolean sm2) throws GeneralSecurityException {
		return (X509Certificate) store.getCertificate(sm2 ? "sm2" : "rsa");
	}

	public PrivateKey tsaKey() throws GeneralSecurityException {
		return (PrivateKey) store.getKey("tsa", STORE_PASSWORD);
	}

	public X509Certificate tsaCert() throws GeneralSecurityException {
		return (X509Certificate) store.getCertificate("tsa");
	}

	/** The certificates issued so far, in no order. */
	public Collection<X509Certificate> issued() {
		return issued.values();
	}

	/**
	 * True for an SM2 key (id-ecPublicKey on sm2p256v1, named or given as explicit parameters);
	 * false for RSA; an error for other keys.
	 */
	public static boolean isSm2(SubjectPublicKeyInfo key) throws GeneralSecurityException {
		ASN1ObjectIdentifier alg = key.getAlgorithm().getAlgorithm();
		ASN1Encodable params = key.getAlgorithm().getParameters();
		if (alg.equals(X9ObjectIdentifiers.id_ecPublicKey) && (GMObjectIdentifiers.sm2p256v1.equals(params)
				|| params instanceof ASN1Sequence && sameCurve(X9ECParameters.getInstance(params))))
			return true;
		if (alg.equals(org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.rsaEncryption))
			return false;
		throw new GeneralSecurityException("unsupported key algorithm " + alg);
	}

	private static boolean sameCurve(X9ECParameters p) {
		X9ECParameters sm2 = GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1);
		return p.getCurve().equals(sm2.getCurve()) && p.getG().equals(sm2.getG()) && p.getN().equals(sm2.getN());
	}

	/** Checks the request's own signature (proof of possession) and issues a certificate for its key. */
	public X509Certificate issue(PKCS10CertificationRequest csr, X500Name subject, int keyUsage)
			throws GeneralSecurityException, IOException {
		try {
			if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(csr.getSubjectPublicKeyInfo())))
				throw new GeneralSecurityException("PKCS#10 signature does not verify");
		} catch (org.bouncycastle.operator.OperatorCreationException | org.bouncycastle.pkcs.PKCSException e) {
			throw new GeneralSecurityException("PKCS#10 signature cannot be checked: " + e.getMessage(), e);
		}
		SubjectPublicKeyInfo key = csr.getSubjectPublicKeyInfo();
		return sign(isSm2(key), key, subject, keyUsage, null);
	}

	/** Issues a certificate for a key from the RSA CA or the SM2 CA, as the key's type says. */
	public X509Certificate issue(SubjectPublicKeyInfo key, X500Name subject, int keyUsage) throws GeneralSecurityException, IOException {
		return sign(isSm2(key), key, subject, keyUsage, null);
	}

	private X509Certificate sign(boolean sm2, SubjectPublicKeyInfo key, X500Name subject, int keyUsage, KeyPurposeId eku)
			throws GeneralSecurityException, IOException {
		X509Certificate ca = caCert(sm2);
		Date now = new Date();
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()),
				serial(), new Date(now.getTime() - 600_000), new Date(now.getTime() + 365 * DAY), subject, key);
		JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
		b.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(key));
		b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(ca));
		if (eku != null)
			b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(eku));
		X509Certificate cert = convert(b, sm2, (PrivateKey) store.getKey(sm2 ? "sm2" : "rsa", STORE_PASSWORD));
		if (eku == null) {
			issued.put(cert.getSerialNumber(), cert);
			if (dataDir != null) {
				File dir = new File(dataDir, "certs");
				dir.mkdirs();
				Files.write(new File(dir, cert.getSerialNumber().toString(16) + ".cer").toPath(), cert.getEncoded());
			}
		}
		return cert;
	}

	private static X509Certificate convert(X509v3CertificateBuilder b, boolean sm2, PrivateKey key) throws GeneralSecurityException {
		try {
			return new JcaX509CertificateConverter().setProvider(BC)
					.getCertificate(b.build(new JcaContentSignerBuilder(sm2 ? "SM3withSM2" : "SHA256withRSA").setProvider(BC).build(key)));
		} catch (org.bouncycastle.operator.OperatorCreationException e) {
			throw new GeneralSecurityException(e);
		}
	}

	private BigInteger serial() {
		return new BigInteger(63, random).add(BigInteger.ONE);
	}

	/** A certs-only PKCS#7 (CMS SignedData without content or signers) holding the certificates given. */
	public static byte[] certsOnly(X509Certificate... certs) throws GeneralSecurityException, IOException {
		try {
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addCertificates(new JcaCertStore(Arrays.asList(certs)));
			return gen.generate(new CMSAbsentContent()).getEncoded();
		} catch (org.bouncycastle.cms.CMSException e) {
			throw new GeneralSecurityException(e);
		}
	}
}
