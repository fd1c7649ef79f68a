/*
 * Wraps one signing certificate held on a crypto device so the seal code can use it both as a
 * signer (IDoSign) and as a source of certificate details (IPDFCert). The signature and digest
 * names are chosen from the public key type, and the display getters read subject fields and
 * validity dates, giving a fixed fallback string when no certificate is held. The login methods
 * may first check the validity period and may drop an existing session. They then log the device
 * in, either through a CertLoginDialog or with a given password. Failures become PDFException,
 * with code 5 for login failures and code 1 for anything else.
 */
package com.quasadex.pdf.seal.global;

import android.content.Context;
import android.util.Log;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.DN;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.pki.CertDateVerifyException;
import com.tellafen.pki.CertParse;
import com.quasadex.pdf.seal.IPDFCert;
import com.quasadex.pdf.seal.PDFException;
import com.quasadex.pdf.seal.util.CertLoginDialog;
import com.quasadex.pdf.seal.util.FLog;
import com.quasadex.seseal.IDoSign;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org2.bouncycastle.util.encoders.Base64;

public class PDFCert implements IDoSign, IPDFCert {

  /**
   * Returned by the name and date getters in place of a value when no certificate is held.
   */
  private final static String PARSE_FAILED = "无法识别的证书";

  private Cert mSignCert = null;
  /**
   * -1 means no ID; both the no-arg constructor and PDFSeal.getBindingCert leave it at -1.
   */
  private int mCertID = -1;
  /**
   * Seals tied to this certificate, filled through addSealToList; getSealList hands out this same
   * list, so changes made by callers show here too.
   */
  private List<PDFSeal> mSealList = new ArrayList<PDFSeal>();
  
  public PDFCert() {
    mSignCert = null;
    mCertID = -1;
  }
  
  public PDFCert(Cert cert, int certID) { mSignCert = cert; mCertID = certID; }
  public int getCertID() { return mCertID; }
  /**
   * Signs with the name getSignAlgorithm picks: an EC key signs with SM3WithSM2 and any other key
   * with SHA1WithRSA. mSignCert must be set.
   */
  public byte[] sign(byte[] data) throws Exception {
    return mSignCert.sign(getSignAlgorithm(), data);
  }
  public List<PDFSeal> getSealList() { return this.mSealList; }
  public void addSealToList(PDFSeal seal) { mSealList.add(seal); }
  /**
   * Gives null both when no certificate is held and when reading the Base64 form fails with
   * CertException; the validity checks in the login methods decode this result.
   */
  public String getCertBase64() { 
	  if(mSignCert == null)
          return null;
      try {  
			return mSignCert.getCertB64();
		} catch (CertException e) {
				e.printStackTrace();
		}
      return null;
  }
  
  /**
   * Only an "EC" public key (compared ignoring case) selects the SM2 name; every other key
   * algorithm gets the RSA name.
   */
  public String getSignAlgorithm() { 
      if(mSignCert == null)
          return null;
      X509Certificate x509Cert = mSignCert.getX509Certificate();
      if(x509Cert.getPublicKey().getAlgorithm().equalsIgnoreCase("EC"))
          return "SM3WithSM2";
      else 
          return "SHA1WithRSA";
  }
  /**
   * Kept in step with getSignAlgorithm: it returns the hash half of that signature name, SM3 for
   * EC keys and SHA1 otherwise.
   */
  public String getDigestAlgorithm() {
      if(mSignCert == null)
          return null;
      X509Certificate x509Cert = mSignCert.getX509Certificate();
      if(x509Cert.getPublicKey().getAlgorithm().equalsIgnoreCase("EC"))
          return "SM3";
      else 
          return "SHA1";
  }
  
  public Cert getSignCert() {
      return this.mSignCert;
  }
  
  public String getSerialNumber() {
      return mSignCert.getSerialNumber().toString();
  }
  
  public String getCertCommonName() {
	  
	  // Without a certificate this gives the fallback text; otherwise it gives the first CN value
	  // (index 0) of the subject.
	  if(mSignCert == null) { return PARSE_FAILED; }
      return mSignCert.getSubjectDN().getItem("CN", 0);
  }
  
  public String getCertGivenName() {
	  if(mSignCert == null) { return PARSE_FAILED; }
      // Index 0 picks the first GIVENNAME entry when the subject holds more than one.
      return mSignCert.getSubjectDN().getItem("GIVENNAME", 0);
  }
  
  public DN getSubjectDN() {
      if(mSignCert == null) { return null; }
      return mSignCert.getSubjectDN();
  }
  
  public DN getIssuerDN() {
      if(mSignCert == null) { return null; }
      return mSignCert.getIssuerDN();
  }
  
  public String getSignAlgName() {
      X509Certificate x509Cert = mSignCert.getX509Certificate();
      return x509Cert.getSigAlgName();
  }
  
  /**
   * The label is chosen in this order: a timestamping extended key usage wins first, then the
   * certificate's sign flag, then its encrypt flag, and otherwise the unknown label.
   */
  public String getUsageDescription() {
      X509Certificate x509 = mSignCert.getX509Certificate();
      try {
          // X509Certificate returns null when the extension is absent; the loop then throws, the
          // catch below takes it, and the sign/encrypt flags decide.
          List<String> list = x509.getExtendedKeyUsage();
          for (String s : list) {
              // 时间戳扩展密钥用途
              if (s.equals("1.3.6.1.5.5.7.3.8")) return "时间戳验证";
          }
      } catch (Exception e) {
          e.printStackTrace();
      }
      
      // The sign flag is checked first, so a certificate flagged for both signing and encryption
      // gets the signing label.
      if (mSignCert.isSignCert()) {
          return "签名证书";
      } else if (mSignCert.isEncryptCert()) {
          return "加密证书";
      } else {
          return "未知用途";
      }
  }

  /**
   * Changes the password of the device that holds this certificate's container. Every failure
   * becomes code 1, using the detail message for the library exceptions and the plain message
   * otherwise.
   */
  public void setPassword(String oldPasswd, String newPasswd) throws PDFException {
	  try {
		  mSignCert.getContainer().getDevice().setPassword(oldPasswd, newPasswd);
	  } catch (SetPasswordException e) {
		  throw new PDFException(1, e.getDetailMessage());
	  } catch (DeviceException e) {
		  throw new PDFException(1, e.getDetailMessage());
	  } catch (Exception e) {
		  throw new PDFException(1, e.getMessage());
	  }
  }

  public String getValidDateSimply() {
	  if(mSignCert == null) { return PARSE_FAILED; }
      Date dateBegin = mSignCert.getNotBefore();
      Date dateEnd = mSignCert.getNotAfter();
      // The begin and end dates are each formatted as yyyy-MM-dd and joined with the separator
      // text.
      String certDate = (new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(dateBegin))
                      + " 至 " + (new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(dateEnd));
      return certDate;
      
  }
  
  public String getValidDateBegin(String dateFormat) {
      // A null pattern falls back to yyyy-MM-dd; any other pattern goes to SimpleDateFormat
      // unchanged, so a malformed one throws IllegalArgumentException.
      if (dateFormat == null) dateFormat = "yyyy-MM-dd";
		Date dateBegin = mSignCert.getNotBefore();
		return (new SimpleDateFormat(dateFormat, Locale.CHINA).format(dateBegin));
  }
  
  public String getValidDateEnd(String dateFormat) {
      if (dateFormat == null) dateFormat = "yyyy-MM-dd";
		Date dateEnd = mSignCert.getNotAfter();
      return (new SimpleDateFormat(dateFormat, Locale.CHINA).format(dateEnd));
  }
  

  /**
   * The password source depends on certGroupName: an empty string shows the dialog, and any other
   * value logs in with passwds directly. certGroupName must not be null because equals is called
   * on it.
   */
  public boolean showLoginDialog(Context context, String title, boolean relogin, boolean checkValidity,
		  String certGroupName, String passwds) 
          throws PDFException {
	  String errorMessage = null;
	  try {
		  // A failed validity check does not stop the login: its message goes into the dialog to
		  // be shown. Other parse errors reach the outer catch and become code 1.
		  if(checkValidity) {
			  try {
		          CertParse cp = new CertParse(new com.tellafen.pki.Cert(Base64.decode(this.getCertBase64())), "BC2");
		          
		          // 检查证书有效期, 失败信息显示在登录框中
		          cp.checkValidity(new Date());
			  } catch (CertDateVerifyException e) {
				  errorMessage = e.getMessage();
			  }
		  }
          
          // With relogin set, an open session is closed so the password must be entered again. The
          // login state is read again below because logout changes it.
          boolean isLogin = mSignCert.getContainer().getDevice().isLogined();
          if(true == isLogin && true == relogin) {
        	  mSignCert.getContainer().getDevice().logout();
          }

          if(mSignCert.getContainer().getDevice().isLogined() == false) {
        	  // The Context is passed to the provider before either login path runs.
        	  mSignCert.getContainer().getDevice().getProvider().setContext(context);
        	  if(certGroupName.equals("")){
        		  mSignCert.getContainer().getDevice().login(new CertLoginDialog(context, title, getCertCommonName(), errorMessage));
        	  }else{
        		  mSignCert.getContainer().getDevice().login(passwds);
        		  
        	  }
          }
      }
		catch (LoginException e) {
			// A LoginException becomes code 5 with the library's detail; anything else becomes
			// code 1 with a fixed message, so callers can tell a login failure from other errors.
			FLog.e("证书登录验证失败: %s", e.getDetailMessage());
			throw new PDFException(5, e.getDetailMessage());
		}
      catch (Exception e) {
			FLog.e("证书验证异常: %s", e.getMessage());
			throw new PDFException(1, "证书有效性验证失败");
      }
      
      return true;
  }
  
  /**
   * Same flow as the certGroupName variant, but it always asks for the password through
   * CertLoginDialog.
   */
  public boolean showLoginDialog(Context context, String title, boolean relogin, boolean checkValidity) 
	          throws PDFException{
	  String errorMessage = null;
	  try {
		  if(checkValidity) {
			  try{
				  Log.e("test~~~~~~~~~~","111111");
			
		          CertParse cp = new CertParse(new com.tellafen.pki.Cert(Base64.decode(this.getCertBase64())), "BC2");
		          Log.e("test~~~~~~~~~~",""+cp);
		          // 检查证书有效期, 失败信息显示在登录框中
		          cp.checkValidity(new Date());
			  } catch (CertDateVerifyException e) {
				  errorMessage = e.getMessage();
			  }
		  }

          boolean isLogin = mSignCert.getContainer().getDevice().isLogined();
          Log.e("test~~~~~~~~~~",""+isLogin);
          if(true == isLogin && true == relogin) {
        	  mSignCert.getContainer().getDevice().logout();
          }
          if(mSignCert.getContainer().getDevice().isLogined() == false) {
        	  Log.e("log111111111111111","context");
        	  mSignCert.getContainer().getDevice().getProvider().setContext(context);
        	  
        	  mSignCert.getContainer().getDevice().login(new CertLoginDialog(context, title, getCertCommonName(), errorMessage));
        	  
          }
      }
		catch (LoginException e) {
			FLog.e("证书登录验证失败: %s", e.getDetailMessage());
			throw new PDFException(5, e.getDetailMessage());
		}
      catch (Exception e) {
			FLog.e("证书验证异常: %s", e.getMessage());
			throw new PDFException(1, "证书有效性验证失败");
      }
      
      return true;
  }
  
  public boolean showLoginDialog(Context context, String title, boolean relogin, boolean checkValidity,
          boolean isPlaintext, String passwords) 
    throws PDFException{
	  // In plaintext mode the validity check, the relogin and the dialog are all skipped, and the
	  // device logs in with passwords directly.
	  if (isPlaintext) {
		  login(passwords);
		  return true;
	  }
	  return showLoginDialog(context, title, relogin, checkValidity);
	  
    }

/**
 * Unlike showLoginDialog, a failed validity check is not shown in the dialog but rethrown as
 * CertDateVerifyException, and other exceptions except LoginException pass through unwrapped.
 * Returns the password typed into the dialog, or "0" when the device was already logged in.
 */
public String showLoginDialogForPublic(Context context, String title, boolean relogin, boolean checkValidity) 
		  throws CertDateVerifyException, Exception{
			Log.e("cccc11111","public.....");
  	String errorMessage = null;
  	try {
  		if(checkValidity){
  			CertParse cp = new CertParse(new com.tellafen.pki.Cert(Base64.decode(this.getCertBase64())), "BC2");

	          // 检查证书有效期, 失败时抛出异常
	          cp.checkValidity(new Date());
  		}

      if(mSignCert.getContainer().getDevice().isLogined() == false) {
    	  mSignCert.getContainer().getDevice().getProvider().setContext(context);
    	  
    	  CertLoginDialog dialog=new CertLoginDialog(context, title, getCertCommonName(), errorMessage);
    	  
    	  
    	  mSignCert.getContainer().getDevice().login(dialog);
    	  // The typed text is read back from the dialog's password field after login returns.
    	  return dialog.mPasswd.getText().toString();
      }
      return "0";
  }
  catch (LoginException e) {
		FLog.e("证书登录验证失败: %s", e.getDetailMessage());
		throw new PDFException(5, e.getDetailMessage());
	}
  catch (CertDateVerifyException e) {
		FLog.e("证书验证异常: %s", e.getMessage());
		throw e;
  }
  }
  
  public boolean isLogin() {
      return mSignCert.getContainer().getDevice().isLogined();
  }
  
  /**
   * Both a LoginException (with message and detail) and a ConnectionException (with its message)
   * become PDFException code 1.
   */
  public void login(String password) throws PDFException {
      try {
      		mSignCert.getContainer().getDevice().login(password);
      } catch (LoginException e) {
          throw new PDFException(1, e.getMessageAndDetail());
      } catch (ConnectionException e) {
          e.printStackTrace();
          throw new PDFException(1, e.getMessage());
      }
  }
  
  public void logout() {
      mSignCert.getContainer().getDevice().logout();
  }

}
