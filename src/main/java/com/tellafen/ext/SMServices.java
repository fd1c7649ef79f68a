package com.tellafen.ext;

import com.tellafen.ext.asn1.SMNamedCurves;
import com.tellafen.ext.asn1.SMObjectIdentifiers;
import com.tellafen.ext.crypto.sm2.SM2Cipher;
import com.tellafen.ext.crypto.sm4.SM4CBCCipher;
import com.tellafen.ext.signature.sm2.SM3WithSM2Signature;

import java.security.Provider;
import java.security.Security;

import org2.bouncycastle.asn1.ASN1ObjectIdentifier;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org3.bouncycastle.jcajce.provider.symmetric.SM4;

/**
 * The SM2 services of the org2 provider ("BC2"), which stock BouncyCastle 1.46 lacks: Cipher
 * "SM2", Signature "SM3WithSM2" (also under its OID, as certificates name it), SM4-CBC under the
 * SM4 envelope OIDs (with its IV parameters) for opening envelopes, and the SM2 curve's OID for
 * reading SM2 public keys. Called where the org2 provider is registered.
 */
public class SMServices {
	public static void install() {
		Provider bc = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
		bc.put("Cipher.SM2", SM2Cipher.class.getName());
		bc.put("Signature.SM3WithSM2", SM3WithSM2Signature.class.getName());
		bc.put("Alg.Alias.Signature.1.2.156.10197.1.501", "SM3WithSM2");
		for (ASN1ObjectIdentifier oid : new ASN1ObjectIdentifier[] { SMObjectIdentifiers.SM4,
				SMObjectIdentifiers.HEBCASM4CBCSOFT, SMObjectIdentifiers.HEBCASM4CBCDEVICE }) {
			bc.put("Cipher." + oid.getId(), SM4CBCCipher.class.getName());
			bc.put("AlgorithmParameters." + oid.getId(), SM4.AlgParams.class.getName());
		}
		SMNamedCurves.GetByOid(SMObjectIdentifiers.SM2);
	}
}
