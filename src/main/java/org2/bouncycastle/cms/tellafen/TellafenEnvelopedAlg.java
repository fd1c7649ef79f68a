/*
 * Translates between short symmetric algorithm names, CMS content-encryption OIDs and cipher
 * transformation strings for enveloped data. A name maps to an OID through getCMSAlgOID, and
 * getAlgByCMSAlgOID maps an OID read from a message back to a name. isDeviceAlg then chooses the
 * decryption path for that name, and the getSymCrypterAlg overloads supply the transformation
 * string.
 */
package org2.bouncycastle.cms.tellafen;

import com.tellafen.ext.asn1.SMObjectIdentifiers;
import com.tellafen.ext.exception.NoSuchAlgException;

import java.security.NoSuchAlgorithmException;

import org2.bouncycastle.asn1.ASN1ObjectIdentifier;
import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org2.bouncycastle.cms.CMSAlgorithm;
import org2.bouncycastle.cms.CMSException;

public class TellafenEnvelopedAlg {
	public static final String	DES_EDE3_CBC	= "DES_EDE3_CBC";
	public static final String	SM4	= "SM4";

	/**
	 * Returns false for the two named constants and true for any other string; a null argument
	 * throws NullPointerException.
	 */
	public static final boolean isDeviceAlg(String enveloproAlg) {
		if (enveloproAlg.equals(DES_EDE3_CBC)) {
			return false;
		}
		if(enveloproAlg.equals(SM4)){
			return false;
		}
		return true;
	}
	
	public static final boolean isSM4Alg(String enveloproAlg){
		if(enveloproAlg.equals(SM4)){
			return true;
		}
		return false;
	}

	/**
	 * Also accepts the JCE transformation string for triple DES, and SM4 maps to HEBCASM4CBCSOFT
	 * rather than SMObjectIdentifiers.SM4.
	 */
	public static ASN1ObjectIdentifier getCMSAlgOID(String enveloproAlg) throws NoSuchAlgorithmException {
		if (enveloproAlg.equals(DES_EDE3_CBC))
			return CMSAlgorithm.DES_EDE3_CBC;
		else if (enveloproAlg.equals("DESede/CBC/PKCS5Padding"))
			return CMSAlgorithm.DES_EDE3_CBC;
		else if (enveloproAlg.equals(SM4))
			return SMObjectIdentifiers.HEBCASM4CBCSOFT;
		else
			throw new NoSuchAlgorithmException("no such Encryption alg:" + enveloproAlg);
	}

	/**
	 * Three different SM4 OIDs collapse to the one SM4 name, so turning that name back through
	 * getCMSAlgOID gives HEBCASM4CBCSOFT whatever the input was. An unknown OID raises
	 * NoSuchAlgException carrying the OID string.
	 */
	public static String getAlgByCMSAlgOID(ASN1ObjectIdentifier cmsAlgOID) throws NoSuchAlgorithmException {
		if (cmsAlgOID.getId().equals(CMSAlgorithm.DES_EDE3_CBC.getId()))
			return DES_EDE3_CBC;
		else if (cmsAlgOID.getId().equals(SMObjectIdentifiers.SM4.toString()))
			return SM4;
		else if (cmsAlgOID.getId().equals(SMObjectIdentifiers.HEBCASM4CBCSOFT.toString()))
			return SM4;
		else if (cmsAlgOID.getId().equals(SMObjectIdentifiers.HEBCASM4CBCDEVICE.toString()))
			return SM4;
		else{
			
			throw new NoSuchAlgException("no such Encryption alg:" + cmsAlgOID.getId(),cmsAlgOID.getId());
		}
	}
	
	/**
	 * Only triple DES has a transformation here; passing SM4 throws.
	 */
	public static String getSymCrypterAlg(String enveloproAlg) throws NoSuchAlgorithmException {
		if (enveloproAlg.equals(DES_EDE3_CBC))
			return "DESede/CBC/PKCS5Padding";
		else
			throw new NoSuchAlgorithmException("no such Encryption alg:" + enveloproAlg);
	}

	/**
	 * Matches on the OID itself, and only SMObjectIdentifiers.SM4 is accepted for SM4, so the soft
	 * and device SM4 identifiers end in CMSException here.
	 */
	public static String getSymCrypterAlg(AlgorithmIdentifier enveloproAlg) throws CMSException {
		if (enveloproAlg.getAlgorithm().equals(CMSAlgorithm.DES_EDE3_CBC))
			return "DESede/CBC/PKCS5Padding";
		else if (enveloproAlg.getAlgorithm().equals(SMObjectIdentifiers.SM4))
			return "SM4";
		else
			throw new CMSException("not support content encrypt alg");
	}
}
