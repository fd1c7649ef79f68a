/*
 * Wraps one X.509 certificate and, optionally, the key container holding its private key.
 * Public-key work runs in-process through JCA: parsing, field and key-usage queries, chain
 * verification, signature verification and encryption. Signing and decryption are handed to the
 * container, and each of those methods throws CertDetachedContainerException when no container is
 * bound. The certificate may be supplied directly or parsed from base64 text, raw bytes or a
 * stream. Most accessors dereference it, so a CertImp built with the no-argument constructor needs
 * setX509Certificate before use.
 */
package com.tellafen.crypto.imp;

import android.util.Base64;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.DN;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.Verifier;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.CertDetachedContainerException;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.VerifyException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.Cipher;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.jce.provider.JCEECPublicKey;
import org2.bouncycastle.jce.provider.JCERSAPublicKey;

public class CertImp implements Cert
{
	private X509Certificate cert;
	/**
	 * Null when the certificate is not bound to a key container; signing and decryption then throw
	 * CertDetachedContainerException.
	 */
	private Container container;
	
	@Override
	public X509Certificate getX509Certificate() 
	{
		return cert;
	}

	public void setX509Certificate(X509Certificate cert) 
	{
		this.cert=cert;
	}	

	public Container getContainer()
	{
		return this.container;
	}
	
	/**
	 * Runs once at class load, so the providers are registered before any constructor or parse
	 * call asks the certificate factory for them.
	 */
	static 
	{
		Security.addProvider(new BouncyCastleProvider());
		com.tellafen.ext.SMServices.install();
	}

	public CertImp() 
	{
		container=null;
		cert=null;
	}
	
	public CertImp(Container container, X509Certificate cert) 
	{
		this.container = container;
		this.cert = cert;
	}
	
	public CertImp(String certBase64Str) throws CertException 
	{
		container=null;
		parse(certBase64Str);
	}
	
	public CertImp(byte[] certBytes) throws CertException 
	{
		container=null;
		parse(certBytes);
	}

	public CertImp(Container container, byte[] certBytes) throws CertException 
	{
		this.container = container;
		parse(certBytes);
	}
	
	public CertImp(InputStream certInputStream) throws CertException 
	{
		container=null;
		parse(certInputStream);
	}
	
	/**
	 * The three parse overloads share one path: an X.509 CertificateFactory from the provider
	 * named by BouncyCastleProvider.PROVIDER_NAME. Any failure, including unparsable input, is
	 * wrapped in CertException and leaves the previous cert unchanged.
	 */
	public void parse(InputStream certInputStream) throws CertException 
	{
		try
		{
			CertificateFactory cf = CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME);
			this.cert = (X509Certificate)cf.generateCertificate(certInputStream);
		}
		catch (Exception e) 
		{
			throw new CertException(e);
		}
	}	
	
	public void parse(byte[] certBytes) throws CertException 
	{
		try 
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(certBytes);
			CertificateFactory cf = CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME);
			this.cert = (X509Certificate)cf.generateCertificate(bis);
			bis.close();
		} 
		catch (Exception e) 
		{
			throw new CertException(e);
		}
	}
	
	public void parse(String certBase64Str) throws CertException 
	{
		try
		{
			// A malformed base64 string makes decode throw, which the catch turns into
			// CertException just like a bad certificate.
			ByteArrayInputStream bis=new ByteArrayInputStream(Base64.decode(certBase64Str.getBytes(),Base64.DEFAULT));
			CertificateFactory cf = CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME);
			this.cert = (X509Certificate)cf.generateCertificate(bis);
			bis.close();
		}
		catch (Exception e) 
		{
			throw new CertException(e);
		}
	}

	public String getCertB64() throws CertException
	{
		try 
		{
			// Base64.DEFAULT wraps the output lines and appends a newline, so the string is not a
			// single line.
			return new String(Base64.encode(this.cert.getEncoded(),Base64.DEFAULT));
		} 
		catch (Exception e)
		{
			throw new CertException(e);
		}
	}

	/**
	 * Key usage bit 0 is digitalSignature and bit 3 is dataEncipherment; a certificate without the
	 * extension has a null array and counts as neither.
	 */
	public boolean isSignCert()
	{
		boolean[] keyUsage = cert.getKeyUsage();
		return keyUsage != null && keyUsage[0];
	}

	public boolean isEncryptCert() 
	{
		boolean[] keyUsage = cert.getKeyUsage();
		return keyUsage != null && keyUsage[3];
	}

	public DN getSubjectDN() 
	{
		return new DN(cert.getSubjectDN().toString());
	}

	public DN getIssuerDN() 
	{
		return new DN(cert.getIssuerDN().toString());
	}

	public String getNotBeforeDateString() 
	{
		Date d=cert.getNotBefore();
		// Date fields are offset by hand, the year from 1900 and the month from 0, and nothing is
		// zero-padded, so month index 2 and day 7 print as 3 and 7, using the default time zone.
		return (d.getYear()+1900)+"-"+(d.getMonth()+1)+"-"+(d.getDate());
	}

	public String getNotAfterDateString() 
	{
		Date d=cert.getNotAfter();
		return (d.getYear()+1900)+"-"+(d.getMonth()+1)+"-"+(d.getDate());
	}

	public int getVersion() 
	{
		return cert.getVersion();
	}

	public Date getNotBefore() 
	{
		return cert.getNotBefore();
	}
	
	public Date getNotAfter()
	{
		return cert.getNotAfter();
	}

	public BigInteger getSerialNumber() 
	{
		return cert.getSerialNumber();
	}

	public String getSubject() 
	{
		return cert.getSubjectDN().toString();
	}

	public String getSubjectItem(int item, int index) 
	{
		return getSubjectDN().getItem(item, index);
	}

	public String getSubjectItem(String item, int index) 
	{
		return getSubjectDN().getItem(item, index);
	}

	public String getIssuer() 
	{
		return cert.getIssuerDN().toString();
	}

	public String getIssuerItem(int item, int index) 
	{
		return getIssuerDN().getItem(item, index);
	}

	public String getIssuerItem(String item, int index) 
	{
		return getIssuerDN().getItem(item, index);
	}

	public String getSubjectSameWithSignCtrl() 
	{
		return getSubjectDN().toStringSameWithSignCtrl();
	}

	public String getIssuerSameWithSignCtrl()
	{
		return getIssuerDN().toStringSameWithSignCtrl();
	}

	/**
	 * Any exception, such as a bad signature, a mismatched key or a null issuer, is reported as
	 * false.
	 */
	public boolean verify(Cert issuer) 
	{
		try
		{
			cert.verify(issuer.getX509Certificate().getPublicKey());
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean isRSACert() 
	{
		return cert.getPublicKey().getAlgorithm().equals("RSA");
	}

	/**
	 * Any EC key counts, whether named EC or given as its dotted identifier; the check looks at
	 * the key algorithm only, not the curve.
	 */
	public boolean isSM2Cert() 
	{
		String alg=cert.getPublicKey().getAlgorithm();
		return (alg.equals("1.2.840.10045.2.1") || alg.equals("EC") );
	}
	

	public String getPubKeyB64() 
	{
		return new String(Base64.encode(cert.getPublicKey().getEncoded(),Base64.DEFAULT));
	}

	
	public String getPubKeyType() 
	{
		PublicKey publicKey=cert.getPublicKey();
		if(publicKey instanceof JCERSAPublicKey)
		{
			// The binary string of the modulus has one digit per bit with a leading 1, so a
			// 2048-bit modulus gives "RSA 2048位"; other key classes give an empty string.
			return "RSA "+((JCERSAPublicKey)publicKey).getModulus().toString(2).length()+"位";
		}
		else if(publicKey instanceof JCEECPublicKey)
		{
			return "SM2 ";
		}
		return "";
	}

	/**
	 * SM3WithSM2 is fetched from the provider named BC2 and other names from any installed
	 * provider. initVerify with a certificate also rejects one whose critical key-usage extension
	 * lacks digitalSignature, and such errors surface as VerifyException.
	 */
	public Verifier createExtVerifier(String alg) throws VerifyException 
	{
		Signature sign;
		try {
			if("SM3WithSM2".equals(alg))
			{
				Signature sm2=Signature.getInstance("SM3WithSM2","BC2");
				sm2.initVerify(cert);
				return new JceVerifier(sm2);				
			}
			else
			{
				sign = Signature.getInstance(alg.toString());
				sign.initVerify(cert);
				return new JceVerifier(sign);
			}
		} catch (Exception e) {
			throw new VerifyException(e);
		} 
	

	}	
	

    @Override
    public Signer createSigner(String alg) throws SignException, CertDetachedContainerException, LoginException, ConnectionException {
        if (null == container) {
            throw new CertDetachedContainerException();
        } else {
            return container.createSigner(alg);
        }
    }

    // 根据容器类型选择签名算法
    @Override
    public Signer createSigner() throws SignException, CertDetachedContainerException, LoginException, ConnectionException {
        if (null == container) {
            throw new CertDetachedContainerException();
        } else {
            // RSA maps to SHA1WithRSA and SM2 to SM3WithSM2; any other container type throws
            // SignException.
            if (container.getType().equals("RSA")) {
                return container.createSigner("SHA1WithRSA");
            } else if (container.getType().equals("SM2")) {
                return container.createSigner("SM3WithSM2");
            } else {
                throw new SignException();
            }
        }
    }

    @Override
    public AsymCrypter createAsymCrypter(boolean isEncrypt) throws AsymCryptException, CertDetachedContainerException, LoginException, ConnectionException {
        if (null == container) {
            throw new CertDetachedContainerException();
        } else {
            return container.createAsymCrypter(isEncrypt);
        }
    }

    /**
     * Encryption uses only the certificate's public key, so unlike createAsymCrypter it works
     * without a container; SM2 certificates use the SM2 cipher from BC2, and every other key goes
     * to RSA with PKCS#1 padding.
     */
    @Override
    public AsymCrypter createExtEnAsymCrypter() throws AsymCryptException {
        try {
            Cipher cipher;
            if (this.isSM2Cert()) {
                cipher = Cipher.getInstance("SM2", "BC2");
                cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
                return new JceAsymCrypter(cipher);
            } else {
                cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
                cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
                return new JceAsymCrypter(cipher);
            }
        } catch (Exception e) {
            throw new AsymCryptException(e);
        }
    }
	
	/**
	 * One-shot version of createExtEnAsymCrypter with the same cipher choice; RSA PKCS#1 padding
	 * caps input at the modulus size in bytes minus 11, which is 245 bytes for a 2048-bit key, and
	 * larger input fails as AsymCryptException.
	 */
	public byte[] extAsymEnCrypt(byte [] indata) throws AsymCryptException
	{
		try 
		{
			Cipher cipher;
			if (this.isSM2Cert()) {
				cipher=Cipher.getInstance("SM2","BC2");
	            cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());				
				return cipher.doFinal(indata);
			}
			else 
			{
				cipher=Cipher.getInstance("RSA/ECB/PKCS1PADDING");
	            cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());				
				return cipher.doFinal(indata);
			}
		} 
		catch (Exception e) 
		{
			throw new AsymCryptException(e);
		}

	}	
	
	
    /**
     * Both sign overloads build a fresh Signer from the container on each call, so they need a
     * bound container and pass on its login and connection exceptions.
     */
    public byte[] sign(String alg, byte[] indata) throws SignException, CertDetachedContainerException, LoginException, ConnectionException {
        Signer sign = createSigner(alg);
        byte[] result = sign.sign(indata);
        return result;
    }

    public byte[] sign(byte[] indata) throws SignException, CertDetachedContainerException, LoginException, ConnectionException {
        Signer sign = createSigner();
        byte[] result = sign.sign(indata);
        return result;
    }

    /**
     * Needs no container, since createExtVerifier works from the certificate alone.
     */
    public boolean verifySignature(String alg, byte[] indata, byte[] signdata)
            throws VerifyException {
        Verifier v = createExtVerifier(alg);
        return v.verify(indata, signdata);
    }

    /**
     * 使用证书进行加解密：isEncrypt为true时使用证书公钥加密，
     * 否则通过关联的容器解密
     */
    public byte[] crypt(boolean isEncrypt, byte[] data) throws AsymCryptException, CertDetachedContainerException, LoginException, ConnectionException {
    	if(isEncrypt) {
    		AsymCrypter crypt = this.createExtEnAsymCrypter();
    		return crypt.crypt(data);
    	} else {
    		// A detached certificate can still encrypt, but this branch throws
    		// CertDetachedContainerException.
    		AsymCrypter crypt = this.createAsymCrypter(false);
    		return crypt.crypt(data);
    	}
    }
}
