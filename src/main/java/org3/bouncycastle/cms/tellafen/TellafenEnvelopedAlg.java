/*
 * Maps between the algorithm names used here (DES_EDE3_CBC and SM4), the CMS object identifiers
 * carried in enveloped data, and the cipher names given to crypters. Senders turn a name into an
 * OID. Recipients turn the received OID back into a name and then pick the crypter algorithm.
 */
package org3.bouncycastle.cms.tellafen;

import com.tellafen.ext3.asn1.SMObjectIdentifiers;
import com.tellafen.ext3.exception.NoSuchAlgException;

import java.security.NoSuchAlgorithmException;

import org3.bouncycastle.asn1.ASN1ObjectIdentifier;
import org3.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org3.bouncycastle.cms.CMSAlgorithm;
import org3.bouncycastle.cms.CMSException;

public class TellafenEnvelopedAlg {
	public static final String DES_EDE3_CBC = "DES_EDE3_CBC";
	public static final String SM4 = "SM4";

	/**
	 * Returns false only for the two known names; any other string, including an unknown one,
	 * counts as a device algorithm, and a null argument throws NullPointerException.
	 */
	public static final boolean isDeviceAlg(String alg) {

		if ((alg.equals(DES_EDE3_CBC))
				|| (alg.equals(SM4)))
			return false;
		else
			return true;

	}

	public static final boolean isSM4Alg(String alg) {
		if (alg.equals(SM4))
			return true;
		else
			return false;
	}

	public static ASN1ObjectIdentifier getCMSAlgOID(String alg)
			throws NoSuchAlgorithmException {
		if (alg.equals(DES_EDE3_CBC))
			return CMSAlgorithm.DES_EDE3_CBC;
		else if (alg.equals(SM4))
		{
			// SM4 is sent as HEBCASM4CBCSOFT, which getAlgByCMSAlgOID maps back to SM4.
			return SMObjectIdentifiers.HEBCASM4CBCSOFT;
		}
		else
			throw new NoSuchAlgorithmException("no such Encryption alg:" + alg);
	}

	public static String getAlgByCMSAlgOID(ASN1ObjectIdentifier oid)
			throws NoSuchAlgorithmException {
		// Matching is done on dotted OID strings, and three SM OIDs all map to SM4.
		if ( oid.getId().equals(CMSAlgorithm.DES_EDE3_CBC.getId()))
			return DES_EDE3_CBC;
		else if (oid.getId().equals(SMObjectIdentifiers.SM4.toString()) ||
				oid.getId().equals(SMObjectIdentifiers.HEBCASM4CBCSOFT.toString()) ||
				oid.getId().equals(SMObjectIdentifiers.HEBCASM4CBCDEVICE.toString()))
			return SM4;
		else
			throw new NoSuchAlgException("no such Encryption alg:" + oid.getId(),oid.getId());
	}

	public static String getSymCrypterAlg(String alg)
			throws NoSuchAlgorithmException {
		if (alg.equals(DES_EDE3_CBC))
			return "DESede/CBC/PKCS5Padding";
		else
			throw new NoSuchAlgorithmException("no such Encryption alg:" + alg);
	}

	public static String getSymCrypterAlg(
			AlgorithmIdentifier contentEncryptionAlgorithm) throws CMSException {
		// Compares OID objects directly; for SM4 only SMObjectIdentifiers.SM4 matches, and any
		// other OID throws CMSException.
		if (contentEncryptionAlgorithm.getAlgorithm().equals(
				CMSAlgorithm.DES_EDE3_CBC))
			return "DESede/CBC/PKCS5Padding";
		else if (contentEncryptionAlgorithm.getAlgorithm().equals(
				SMObjectIdentifiers.SM4))
			return SM4;
		else
			throw new CMSException("not support content encrypt alg");
	}

}
