/*
 * Installs an SM2 certificate response into a Container. The Base64 signing certificate is always
 * installed first; when an encryption certificate is present, the encryption key pair is imported
 * and then that certificate is set. Any failure is rethrown as CertResponseInstallException.
 */
package com.tellafen.crypto.enroll.server.response;

import android.content.Context;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.enroll.alipay.Base64;
import com.tellafen.crypto.exception.ImportKeyPairException;

import java.security.Security;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;

public class SM2CertResponse implements CertResponse {

	private final static String BC = BouncyCastleProvider.PROVIDER_NAME;
	
	private Context context;
	private String b64SignCert;
	private String b64EncryptedCert;
	private String b64Keys;
	
	static {
		// This runs once per class load; Security.addProvider leaves an already registered
		// provider in place.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	public SM2CertResponse(Context context, String encryptCert, String signCert, String keys) {
		this.context = context;
		b64SignCert = signCert;
		b64EncryptedCert = encryptCert;
		b64Keys = keys;
	}

	private void installSignCert(Container container) throws CertResponseInstallException {
		
		try {
			Cert signCert = Cert.Creator.create(context, b64SignCert);
			container.setCert(true, signCert);
		} catch (Exception e) {
			throw new CertResponseInstallException(e);
		}
	}
	
	private void installCryptCert(Container container) throws CertResponseInstallException {
		
		try {
			byte[] keyData = Base64.decode(b64Keys);			
			byte[] publicKey = new byte[132];
			byte[] privateKey = new byte[68];
			
			// A 200-byte blob is a plain key pair: bytes 0-131 are the public key and bytes
			// 132-199 are the private key.
			if (keyData.length == 200) {
				System.arraycopy(keyData, 0, publicKey, 0, 132);
				System.arraycopy(keyData, 132, privateKey, 0, 68);			
	
				container.importKeyPair(privateKey, publicKey);
			}
			else if (keyData.length == 388) {
				// A 388-byte blob is a wrapped key pair: the key id is at bytes 4-7, the private
				// key at 12-75, the public key at 76-207 and the wrapped symmetric key at 208-387;
				// bytes 0-3 and 8-11 are skipped.
				byte [] wappedKeyId = new byte[4];
				byte [] priKey = new byte[64];
				byte [] wappedSymKey = new byte[180];
				
				System.arraycopy(keyData, 4, wappedKeyId, 0, 4);
				System.arraycopy(keyData, 12, priKey,     0, 64);
				System.arraycopy(keyData, 76, publicKey,  0, 132);
				System.arraycopy(keyData, 208, wappedSymKey,  0, 180);
				
				// Only key id bytes 01 04 00 00 select SMS4/ECB/NoPadding unwrapping; any other id
				// fails.
				if (wappedKeyId[0] == 0x1 &&
				    wappedKeyId[1] == 0x4 &&
				    wappedKeyId[2] == 0x0 &&
				    wappedKeyId[3] == 0x0	) {
					container.importWappedKeyPair("SMS4/ECB/NoPadding", wappedSymKey, priKey, publicKey);
				}
				else {	
					throw new ImportKeyPairException();
				}
				
			}
			else {
				// Every other length is rejected with a key-length message.
				CertResponseInstallException ex = new CertResponseInstallException();
				ex.setDetailMessage("密钥长度错误");
				throw ex;
			}
			
			// The encryption certificate is set only after its key pair has been imported.
			Cert encryptedCert = Cert.Creator.create(context, b64EncryptedCert);
			container.setCert(false, encryptedCert);
		} catch (Exception e) {
			// This also catches the exceptions thrown above, so the length error and
			// ImportKeyPairException arrive as causes of a new exception.
			throw new CertResponseInstallException(e);
		}
	}

	public void install(Container container) throws CertResponseInstallException {

		// If the signing certificate fails, the encryption part is not attempted.
		installSignCert(container);
		
		if (b64EncryptedCert != null) {
			installCryptCert(container);
		}
	}

}
