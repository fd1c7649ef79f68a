/*
 * Represents one key container on a zfsim SIM key device, holding its native container handle, its
 * cached certificates, public keys and key lengths. Key and certificate work goes to
 * zfSimKeyInterface calls on hContainer, so the constructor or open() must already have set a
 * valid handle. Signer and crypter creation open the device and log it in on demand, and the other
 * operations log in when needed. Certificate setters wrap each X509Certificate in a CertImp, which
 * getCert returns. The type string selects the algorithms, the key formats and which native call
 * is made: "RSA" takes the RSA path and any other value takes the SM2/ECC path.
 */
package com.tellafen.crypto.imp.zfsim;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.ImportKeyPairException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.CertImp;
import com.tellafen.crypto.imp.ContainerBase;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * 中孚SIM卡key的容器（与ContainerZfnzsim同形）
 */
public class ContainerZfsim extends ContainerBase 
{
	private String containerName;
	/**
	 * Expected to be RSA or SM2; any other value gets no sign algorithms and is treated as SM2 by
	 * the key operations and by getPubKey.
	 */
	private String type;
	/**
	 * 0 means no handle is held; open() replaces it on each call.
	 */
	public long hContainer = 0;
	/**
	 * Both lengths stay 0 until setKeyLen is called.
	 */
	private int signKeyLen;
	private int cryptKeyLen;
	
	/**
	 * The raw certificates and their CertImp wrappers are set together by the setters, and getCert
	 * reads only the wrappers.
	 */
	private X509Certificate signX509Cert;
	private X509Certificate cryptX509Cert;
	private Cert signCert;
	private Cert cryptCert;
	
	/**
	 * RSA keys are kept as PublicKey objects and SM2 keys as raw bytes, and getPubKey picks
	 * between them by type and throws ContainerException when the chosen one is null.
	 */
	private PublicKey rsaSignPubKey = null;
	private PublicKey rsaCryptPubKey = null;
	private byte[] sm2SignPubKey = null;
	private byte[] sm2CryptPubKey = null;
	/**
	 * Holds the same device as the base class, typed as DeviceZfsim so that open() can read its
	 * hApp handle.
	 */
	public DeviceZfsim dev;
	
	//创建容器对象
	public ContainerZfsim(DeviceZfsim device,String conType,String containerName,long hCon)
	{
		// The given handle is taken over as is, and a nonzero hCon counts as held, so close() or
		// the next open() will close it.
		super(device);
		
		this.dev = device;
		this.type = conType;
		this.containerName = containerName;
		this.hContainer = hCon;
	}
	
	/**
	 * Closes any held handle first, then opens by name. The new handle is stored whatever
	 * openContainer returns, and its return code is passed back.
	 */
	public long open()
	{
		if(hContainer != 0){
			zfSimKeyInterface.closeContainer(hContainer);
		}
		long[] hCon = new long[2];
		// The container is looked up by name under dev.hApp, and only hCon[0] is read back as the
		// new handle.
		long rtn = zfSimKeyInterface.openContainer( dev.hApp, containerName, hCon);
		
		hContainer = hCon[0];
		
		return rtn;
	}
	
	/**
	 * Always returns 0.
	 */
	public long close()
	{
		long rtn = 0;
		// Zeroing the handle makes a second close, or a later open(), skip closeContainer.
		if(hContainer != 0){
			zfSimKeyInterface.closeContainer(hContainer);
			hContainer = 0;
		}
		
		return rtn;
	}
	
	
	public X509Certificate getSignX509Cert() {
		return signX509Cert;
	}

	/**
	 * If CertImp construction throws, signCert keeps its previous value, so getCert may still
	 * return the older wrapper or throw NoCertExistException.
	 */
	public void setSignX509Cert(X509Certificate signX509Cert) {
		this.signX509Cert = signX509Cert;
		try{
		    this.signCert = new CertImp(this,this.signX509Cert);
		}
		catch(Exception e){}
		
	}

	public void setCryptX509Cert(X509Certificate cryptX509Cert) {
		this.cryptX509Cert = cryptX509Cert;
		try{
		    // As with the sign certificate, a CertImp failure is ignored and the previous wrapper
		    // is kept.
		    this.cryptCert = new CertImp(this, this.cryptX509Cert);
		}
		catch (Exception e) {
		}
	}
	
	public void setRSASignPubKey(PublicKey signPubKey)
	{
		this.rsaSignPubKey = signPubKey;
	}
	
	public void setRSACryptPubKey(PublicKey cryptPubKey)
	{
		this.rsaCryptPubKey = cryptPubKey;
	}
	
	/**
	 * Stores a copy; setSM2CryptPubKey below keeps the caller's array.
	 */
	public void setSM2SignPubKey(byte[] signPubKey)
	{
		// A null argument throws NullPointerException here.
		this.sm2SignPubKey = new byte[signPubKey.length];
		System.arraycopy(signPubKey, 0, this.sm2SignPubKey, 0, signPubKey.length);
	}
	
	public void setSM2CryptPubKey(byte[] cryptPubKey)
	{
		this.sm2CryptPubKey = cryptPubKey;
	}
	
	public String getContainerName()
	{
		return this.containerName;
	}
	
	/**
	 * Values are in bits; the crypter divides by 8 for byte counts.
	 */
	public int getKeyLen(boolean sign)
	{
		if (sign)
		{
			return signKeyLen;
		}
		else
		{
			return cryptKeyLen;
		}
	}
	
	public void setKeyLen(boolean sign,int keyLen)
	{
		// keyLen is stored without a check, and getKeyLen returns it for the same sign flag.
		if (sign)
	    	this.signKeyLen = keyLen;
	    else
	    	this.cryptKeyLen = keyLen;
	}
	
	@Override
	public String getType() {
		return this.type;
	}

	@Override
	public Cert getCert(boolean sign) throws NoCertExistException {
		// Each side is checked on its own, so a container holding only a sign certificate still
		// throws when sign is false.
		if (sign)
		{
		    if (this.signCert == null)
			{
		    	throw new NoCertExistException();
			}
			
			return this.signCert;
		}
		else
		{
			if (this.cryptCert == null)
			{
				throw new NoCertExistException();
			}
			return this.cryptCert;
		}	
	}
	
	@Override
	public String[] supportSignAlgs() {
		// The comparison is case-sensitive, so a type of "sm2" gives an empty array.
		if ("SM2".equals(type))
		{
			return new String[]{"SM3WithSM2"};
		}
		else if ("RSA".equals(type))
		{
			return new String[]{"SHA1WithRSA"};
		}
		else
		{
			return new String[]{};
		}
	}

	/**
	 * Opens the device and logs in if needed before building the signer. An open failure is
	 * reported as SignException.
	 */
	@Override
	public Signer createSigner(String alg) throws SignException,LoginException,ConnectionException {
		try
		{
			if (!this.getDevice().isOpened())
			{
				this.getDevice().open();
			}
		} catch (DeviceOpenException e) {
			e.printStackTrace();
			throw new SignException(e);
		}
		// Opening and login happen on demand, so a signer can be asked for on an unprepared
		// container, and a LoginException or ConnectionException from login passes straight
		// through.
		if (!this.getDevice().isLogined())
		{
			this.getDevice().login();
		}
		
		try
		{
			return new SignerZfsim(this,alg,type);
		}
		catch(Exception e)
		{
			// Any failure while building SignerZfsim becomes SignException.
			throw new SignException(e);
		}
	}

	/**
	 * Any failure while opening the device is reported as ConnectionException, not
	 * AsymCryptException.
	 */
	@Override
	public AsymCrypter createAsymCrypter(boolean encrypt)
			throws AsymCryptException,LoginException,ConnectionException {
		try
		{
			if (!this.getDevice().isOpened())
			{
				this.getDevice().open();
			}
		}
		catch(Exception e)
		{
			throw new ConnectionException(e);
		}
		
		if (!this.getDevice().isLogined())
		{
			this.getDevice().login();
		}
		try
		{
			return new AsymCrypterZfsim(this, encrypt,type);
		}
		catch(Exception ex)
		{
			// Any failure while building AsymCrypterZfsim becomes AsymCryptException.
			throw new AsymCryptException(ex);
		}
	}

	/**
	 * The cached certificate is set only after ImportCertificate succeeds.
	 */
	@Override
	public void setCert(boolean sign, Cert cert)
			throws ImportCertException, LoginException, ConnectionException {
		// The device is used as a DeviceZfsim, the type the constructor takes.
		DeviceZfsim device = (DeviceZfsim) this.getDevice();

		if (!device.isLogined())
			device.login();

		try {
			// The DER encoding from getEncoded is sent together with the sign flag, and any
			// nonzero return code counts as failure.
			long rtn = zfSimKeyInterface.ImportCertificate(this.hContainer, sign,
					cert.getX509Certificate().getEncoded());
			if (rtn != 0) {
				throw new ImportCertException();
			}

			if (sign)
				this.setSignX509Cert(cert.getX509Certificate());
			else
				this.setCryptX509Cert(cert.getX509Certificate());
		}
		catch (Exception e) {
			// An encoding error and a nonzero return code both end up as ImportCertException.
			throw new ImportCertException(e);
		}
	}
	
	/**
	 * Both branches store the result as the sign public key; the crypt public key is not set here.
	 */
	@Override
	public void generateKeyPair(int bit)
			throws GenKeyPairException, LoginException, ConnectionException {
		DeviceZfsim device = (DeviceZfsim) this.getDevice();

		// Login here goes through the container's own login(), while setCert calls device.login().
		if (!device.isLogined())
			this.login();

		// Only a type equal to "RSA" takes the RSA call, and every other type uses the ECC call,
		// which also needs the device handle.
		if (this.getType().equals("RSA"))
		{
			try
			{
				PublicKey key = zfSimKeyInterface.GenRSAKeyPair(hContainer,bit);
				if (key == null)
					throw new GenKeyPairException();
				this.setRSASignPubKey(key);
			}
			catch (Exception e)
			{
				// A null key and any exception from the native call both end up as
				// GenKeyPairException.
				throw new GenKeyPairException(e);
			}
		}
		else
		{
			try
			{
				byte[] key = zfSimKeyInterface.GenECCKeyPair(hContainer,bit,device.getDeviceHandle());
				if (key == null)
					throw new GenKeyPairException();
				this.setSM2SignPubKey(key);
			}
			catch (Exception e)
			{
				throw new GenKeyPairException(e);
			}
		}
	}

	@Override
	public void importWappedKeyPair(String symAlg, byte[] wappedSymKey,
			byte[] encryptedPriKey, byte[] cryptPubKey)
			throws ImportKeyPairException,AsymCryptException,SymCryptException,LoginException,ConnectionException {

		DeviceZfsim device = (DeviceZfsim) this.getDevice();

		if (!device.isLogined())
			this.login();

		if (this.getType().equals("RSA"))
		{
			try
			{
				// Both branches pass 0 as the second argument, and the ECC branch also sends
				// cryptPubKey; any exception becomes ImportKeyPairException.
				zfSimKeyInterface.ImportWrappedRSAKeyPair(hContainer, 0,wappedSymKey,encryptedPriKey);
			}
			catch(Exception e)
			{
				throw new ImportKeyPairException(e);
			}
		}
		else
		{
			try
			{
				zfSimKeyInterface.ImportWrappedECCKeyPair(hContainer, 0,wappedSymKey,encryptedPriKey,cryptPubKey);
			}
			catch(Exception e)
			{
				throw new ImportKeyPairException(e);
			}
		}
	}
	
	/**
	 * A ConnectionException during login is printed and not rethrown, because this method only
	 * declares ImportKeyPairException and LoginException.
	 */
	@Override
	public void importKeyPair(byte[] privateKey,byte[] publicKey)
			throws ImportKeyPairException, LoginException {
		DeviceZfsim device = (DeviceZfsim) this.getDevice();

		if (!device.isLogined())
			try {
				this.login();
			} catch (ConnectionException e) {
				e.printStackTrace();
			}

		if (this.getType().equals("RSA"))
		{
			try
			{
				// RSA import sends only the private key bytes with the device handle, while the
				// ECC import below sends both the public and the private key.
				zfSimKeyInterface.ImportRSAKeyPair(device.getDeviceHandle(), hContainer,  privateKey);
			}
			catch (Exception e)
			{
				throw new ImportKeyPairException(e);
			}
		}
		else
		{
			try
			{
				zfSimKeyInterface.ImportECCKeyPair(device.getDeviceHandle(), hContainer, publicKey, privateKey);
			}
			catch (Exception e)
			{
				throw new ImportKeyPairException(e);
			}
		}
	}

	/**
	 * RSA keys are returned as getEncoded() output. SM2 keys are the stored array itself. A
	 * missing key raises ContainerException.
	 */
	@Override
	public byte[] getPubKey(boolean sign) throws ContainerException {
		 if (sign)
		    {
		    	// The sign and encryption sides are checked separately, so a container holding
		    	// only a sign key still throws from getPubKey(false).
		    	if ("RSA".equals(this.type))
		    	{
		    		if (this.rsaSignPubKey == null)
		    		{
		    			ContainerException e = new ContainerException();
		    			e.setDetailMessage("公钥不存在");
		    			throw e;
		    		}
		    		else
		    		{
		    			return this.rsaSignPubKey.getEncoded();
		    		}
		    	}
		    	else
		    	{
		    		if (this.sm2SignPubKey == null)
		    		{
		    			ContainerException e = new ContainerException();
		    			e.setDetailMessage("公钥不存在");
		    			throw e;
		    		}
		    		else
		    		{
		    			return this.sm2SignPubKey;
		    		}
		    	}
		    }
		    else
		    {
		    	if ("RSA".equals(this.type))
		    	{
		    		if (this.rsaCryptPubKey == null)
		    		{
		    			ContainerException e = new ContainerException();
		    			e.setDetailMessage("公钥不存在");
		    			throw e;
		    		}
		    		else
		    		{
		    			return this.rsaCryptPubKey.getEncoded();
		    		}
		    	}
		    	else
		    	{
		    		if (this.sm2CryptPubKey == null)
		    		{
		    			ContainerException e = new ContainerException();
		    			e.setDetailMessage("公钥不存在");
		    			throw e;
		    		}
		    		else
		    		{
		    			return this.sm2CryptPubKey;
		    		}
		    	}
		    }
	}

}
