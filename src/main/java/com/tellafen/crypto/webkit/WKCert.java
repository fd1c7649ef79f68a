/*
 * Wraps one Cert and exposes its fields, signing, encryption, verification and device login as
 * calls that return strings or booleans, reporting failures through the owning WKCertManager. Most
 * methods catch exceptions, store the message with manager.setError and return "", false or null,
 * so a caller checks hasError on the manager to tell a failure from an empty result. Private-key
 * work (signing, decryption, login) goes through cert.getContainer(). When there is no container,
 * most of these calls record one shared message. Public-key work (encryption, verification) uses
 * the Cert alone. Text becomes bytes through the manager's gbk charset on both sides.
 */
package com.tellafen.crypto.webkit;

import android.util.Base64;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.Verifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;

public class WKCert {
	/**
	 * Receives every error this wrapper reports; WKCertManager passes itself when it builds
	 * instances.
	 */
	private WKCertManager manager = null;
	private Cert cert = null;
	
	public WKCert(WKCertManager manager,Cert cert){
		this.manager = manager;
		this.cert = cert;
	}
	
	/**
	 * Package-private; VerifyByIssuer uses it to unwrap the issuer's Cert.
	 */
	Cert getCert(){
		return this.cert;
	}

	/**
	 * 获得证书B64
	 * @return
	 */
	public String getCertB64(){
		try {
			return cert.getCertB64();
		} catch (Exception e) {
			manager.setError(e.getMessage());
		}
		// On failure the result is "" and the message is held by the manager.
		return "" ;
	}

	/**
	 * 是否签名证书
	 * @return
	 */
	public boolean isSignCert(){ return cert.isSignCert();}
	
	/**
	 * 是否加密证书
	 * @return
	 */
	public boolean isEncryptCert(){return cert.isEncryptCert();}
	
	/**
	 * 是否RSA证书
	 * @return
	 */
	public boolean isRSACert(){return cert.isRSACert();}
	/**
	 * 是否SM2证书
	 * @return
	 */
	public boolean isSM2Cert(){return cert.isSM2Cert();}

	/**
	 * 获得证书版本
	 * @return
	 */
	public int getVersion(){ return cert.getVersion();}


	/**
	 * 获得证书生效日期
	 * @return
	 */
	public Date getNotBefore(){
		return cert.getNotBefore();
	}
	
	/**
	 * 获得证书过期日期
	 * @return
	 */
	public Date getNotAfter(){
		return cert.getNotAfter();
	}
	
	/**
	 * 获得证书序列号（10进制）
	 * @return
	 */
	public String getSerialNumber(){return cert.getSerialNumber().toString(10);}
	
	/**
	 * 获得证书序列号（16进制）
	 * @return
	 */
	public String getSerialNumberHex(){return cert.getSerialNumber().toString(16);}
	
	/**
	 * 获得证书主题
	 * @return
	 */
	public String getSubject(){return cert.getSubject();}

	/**
	 * 获得证书主题项
	 * @param index DN项指示
	 * @param seq 相同DN项，序号
	 * @return
	 */
	public String getSubjectItem(String index, String seq){
		// seq must parse as an int: a value such as "x" records the parse error and returns ""
		// before index is looked at.
		int is = 0;
		try {
			is = Integer.parseInt(seq);
		} catch (Exception e) {
			manager.setError(e.getMessage());
			return "";
		}
		
		// An index of "2" takes the int overload, while "CN" throws NumberFormatException and
		// falls to the string overload; any exception from the int overload also leads there, and
		// exceptions from the string overload reach the caller.
		try {
			return cert.getSubjectItem(Integer.parseInt(index), is);
		} catch (Exception e) {
			return cert.getSubjectItem(index, is);
		}
	}

	/**
	 * 获得证书颁发者
	 * @return
	 */
	public String getIssuer(){return cert.getIssuer();}
	
	/**
	 * 获得证书颁发者项
	 * @param index DN项指示
	 * @param seq 相同DN项，序号
	 * @return
	 */
	public String getIssuerItem(String index, String seq){
		int is = 0;
		try {
			is = Integer.parseInt(seq);
		} catch (Exception e) {
			manager.setError(e.getMessage());
			return "";
		}
		
		// Same parsing as getSubjectItem: a numeric index uses the int overload, otherwise the
		// string one.
		try {
			return cert.getIssuerItem(Integer.parseInt(index), is);
		} catch (Exception e) {
			return cert.getIssuerItem(index, is);
		}
	}

	/**
	 * 获得证书主题控件与控制台签名公钥一致
	 * @return
	 */
	public String getSubjectSameWithSignCtrl(){
		return cert.getSubjectSameWithSignCtrl();
	}
	
	/**
	 * 获得证书颁发者控件与控制台签名公钥一致
	 * @return
	 */
	public String getIssuerSameWithSignCtrl(){
		return cert.getIssuerSameWithSignCtrl();
	}
	
	/**
	 * 获得与证书有关的设备
	 * @return
	 */
	public WKDevice getDevice(){
		// Returns null without recording an error when there is no container, unlike the signing
		// methods; each call builds a new WKDevice.
		Container container = cert.getContainer();
		if(container == null)
			return null;
		return new WKDevice(this.manager,container.getDevice());
	}

	/**
	 * 获得证书公钥B64
	 * @return
	 */
	public String getPubKeyB64(){
		return cert.getPubKeyB64();
	}
	
	/**
	 * 使用该证书关联的私钥签署字串
	 * @param sourceText 字串
	 * @param mode 模式
	 * @return
	 */
	public String signText(String sourceText,String mode) {
		try {
			Container container = cert.getContainer();
			if (container != null) {
				Signer signer = container.createSigner(mode);

				// Signs the gbk bytes of sourceText, so a verifier must encode the same text as
				// gbk; a Chinese character is two bytes in gbk but three in UTF-8, and the
				// signature would not match.
				return signer.signB64(sourceText.getBytes(WKCertManager.DefualtTextCharset));
			} else {
				setNotContainerError();
			}
		} catch (Exception e) {
			manager.setError(e.getMessage());
		}
		return "";
	}
	
	/**
	 * 使用该证书关联的私钥签署字串
	 * @param b64Source B64字串
	 * @param mode 模式
	 * @return
	 */
	public String signB64(String b64Source,String mode){
		try{
			Container container = cert.getContainer();
			if(container != null){
				Signer signer = container.createSigner(mode);
				// Base64.DEFAULT decoding accepts input that contains line breaks; the raw decoded
				// bytes are signed.
				return signer.signB64(Base64.decode(b64Source, Base64.DEFAULT));
			}
			else{
				setNotContainerError();
			}
		}catch(Exception e){
			manager.setError(e.getMessage());
		}
		return "";
	}
	
	/**
	 * Shared by the signing, login and decryption methods so they all report the same message.
	 */
	void setNotContainerError() {
		manager.setError("没有对应的容器");
	}
	
	/**
	 * 使用该证书关联的私钥签署文件
	 * @param filename 文件名
	 * @param mode 模式
	 * @return
	 */
	public String signFile(String filename,String mode){
		try{
			Container container = cert.getContainer();
			if(container != null){
				Signer signer = container.createSigner(mode);
				// The signer opens and reads the file by name itself.
				return signer.signFileB64(filename);
			}else{
				setNotContainerError();
			}
		}catch(Exception e){
			manager.setError(e.getMessage());
		}
		return "";
	}
	
	/**
	 * 使用颁发该证书的证书，验证该证书
	 * @param issuerCert 颁发该证书的证书
	 * @return
	 */
	public boolean VerifyByIssuer(WKCert issuerCert){
		// Nothing is caught here; a null issuerCert throws NullPointerException to the caller.
		return cert.verify(issuerCert.getCert());
		
	}
	
	/**
	 * 登陆证书关联的设备
	 * @param password 密码
	 */
	public void login(String password){
		// Password login on the container's device; uiLogin instead calls container.login()
		// without a password.
		try {
			Container container = cert.getContainer();
			if(container != null)
				container.getDevice().login(password);
			else
				setNotContainerError();
		} catch (Exception e) {
			manager.setError(e.getMessage());
		}
	}
	
	/**
	 * 弹框登陆证书关联的设备
	 */
	public void uiLogin(){
		try {
			Container container = cert.getContainer();
			if(container != null)
				container.login();	
			else
				setNotContainerError();
		} catch (Exception e) {
			manager.setError(e.getMessage());
		}
	}
	
	/**
	 * 注销证书关联的设备
	 */
	public void logout(){
		// Not wrapped in try/catch, so an exception from logout reaches the caller.
		Container container = cert.getContainer();
		if(container != null)
			container.getDevice().logout();	
		else
			setNotContainerError();
	}
	
	/**
	 * 是否已经登陆证书关联的设备
	 * @return
	 */
	public boolean isLogined(){
		Container container = cert.getContainer();
		if(container != null)
			return container.getDevice().isLogined();	
		else
			setNotContainerError();
		// false means either not logged in or no container; hasError tells the two apart.
		return false;
	}
	
	/**
	 * 使用证书加密b64字串
	 * @param b64Source
	 * @return
	 */
	public String encryptB64(String b64Source){
		try {
			// Encrypts with the certificate through extAsymEnCrypt, so no container or login is
			// needed; NO_WRAP on both sides keeps the output free of line breaks.
			return Base64.encodeToString(cert.extAsymEnCrypt(Base64.decode(b64Source, Base64.NO_WRAP)), Base64.NO_WRAP);
		} catch (Exception e) {
			manager.setError(e.getMessage());
		}
		return "";
	}
	
	/**
	 * 使用于证书关联的私钥解密b64字串
	 * @param b64Encrypt
	 * @return
	 */
	public String decryptB64(String b64Encrypt){
		Container container = cert.getContainer();
		if(container != null){
			try {
				// Needs the certificate's container; an exception during crypt is recorded and ""
				// returned.
				return Base64.encodeToString(container.createAsymCrypter(false).crypt(Base64.decode(b64Encrypt, Base64.NO_WRAP)), Base64.NO_WRAP);
			} catch (Exception e) {
				manager.setError(e.getMessage());
			}
		}
		else{
			setNotContainerError();
		}
		return "";
	}

    /**
     * 使用证书加密text字串
     * @param text
     * @return
     */
    public String encryptText(String text){
        try {
            // Encrypts the gbk bytes of text and returns B64 with no line breaks.
            return Base64.encodeToString(cert.extAsymEnCrypt(text.getBytes(WKCertManager.DefualtTextCharset)), Base64.NO_WRAP);
        } catch (Exception e) {
            manager.setError(e.getMessage());
        }
        return "";
    }

    /**
     * 使用于证书关联的私钥解密text字串
     * @param b64Encrypt
     * @return
     */
    public String decryptText(String b64Encrypt){
        Container container = cert.getContainer();
        if(container != null){
            try {
                // Decrypted bytes are read back as gbk, matching encryptText.
                return new String(container.createAsymCrypter(false).crypt(Base64.decode(b64Encrypt, Base64.DEFAULT)), WKCertManager.DefualtTextCharset);
            } catch (Exception e) {
                manager.setError(e.getMessage());
            }
        }
        else{
            setNotContainerError();
        }
        return "";
    }

	/**
	 * 验证签名text,b64串
	 * @param text
	 * @param b64Signature b64串
	 * @param mode 模式
	 * @return
	 */
	public boolean verifySignatureText(String text,String b64Signature,String mode){
		try {
			byte[] data = text.getBytes(WKCertManager.DefualtTextCharset);
			// mode is passed unchanged to createExtVerifier.
			Verifier verifier = cert.createExtVerifier(mode);
			verifier.verifyUpdate(data, 0, data.length);
			// false covers both a mismatched signature and a decode or verifier failure; only the
			// failure sets an error.
			return verifier.verifyFinal(Base64.decode(b64Signature, Base64.DEFAULT));
		} catch (Exception e) {
			manager.setError(e.getMessage());
		}
		return false;
	}
	
	/**
	 * 验证签名b64Data,b64串
	 * @param b64Data
	 * @param b64Signature b64串
	 * @param mode 模式
	 * @return
	 */
	public boolean verifySignatureB64(String b64Data,String b64Signature,String mode){
		try {
			byte[] data = Base64.decode(b64Data, Base64.DEFAULT);
			Verifier verifier = cert.createExtVerifier(mode);
			verifier.verifyUpdate(data, 0, data.length);
			return verifier.verifyFinal(Base64.decode(b64Signature, Base64.DEFAULT));
		} catch (Exception e) {
			manager.setError(e.getMessage());
		}
		return false;
	}
	
	/**
	 * 验证文件签名
	 * @param filename 文件名
	 * @param b64Signature b64签名
	 * @param mode 模式
	 * @return
	 */
	public boolean verifySignatureFile(String filename,String b64Signature,String mode){
		try {
			Verifier verifier = cert.createExtVerifier(mode);
			// The file is streamed in 4096-byte chunks, so memory use does not grow with file
			// size.
			InputStream is = new FileInputStream(new File( filename));
			try {
			int len = 0;
			byte[] buffer = new byte[4096];
		
			while ((len = is.read(buffer)) > 0) 
				verifier.verifyUpdate(buffer, 0, len);
			
			return verifier.verifyFinal(Base64.decode(b64Signature, Base64.DEFAULT));
			} finally {
				is.close();
			}
		} catch (Exception e) {
			manager.setError(e.getMessage());
		}
		return false;
	}
}
