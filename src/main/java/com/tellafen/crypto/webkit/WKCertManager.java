/*
 * Fronts a ProviderManager for code holding a WebView and Context, turning its certificate, device
 * and version calls into methods that take string indexes and never throw after construction. Each
 * failure is caught and its message stored in one error field that this class and every WKCert and
 * WKDevice it creates share. Callers read the sentinel result (null, 0, "" or false) and then
 * hasError or getError. Cert and Device results are wrapped with a back reference to this manager
 * so their errors land in the same field. The provider manager gets its context and license in the
 * constructor, before initialize, loadDevice and the lookups run.
 */
package com.tellafen.crypto.webkit;

import android.content.Context;
import android.util.Base64;
import android.webkit.WebView;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ObjectFactory;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.ProviderManager.FileDevicePosition;
import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.exception.CryptoException;

public class WKCertManager {
    private WebView webView;
    private Context context;
    /**
     * setError overwrites this value and only cleanError and reset empty it, so it holds the
     * latest failure, not one per call.
     */
    private String error = "";
    /**
     * Used wherever WKCert converts text to or from bytes for signing, encryption and
     * verification.
     */
    public static final String DefualtTextCharset = "gbk";

	public WKCertManager(Context context,WebView wv) throws CryptoException {
		super();
		webView = wv;
		this.context = context;
		getProviderManager().setContext(context);
		// Exceptions from these two calls leave the constructor as CryptoException, unlike the
		// other methods, which record them.
		getProviderManager().setLicense("YOUR_LICENSE_KEY");
	}

	/**
	 * 获得WebView
	 * @return
	 */
	public WebView getWebView() {
		return webView;
	}
	
	/**
	 * 获得上下文
	 * @return
	 */
	public Context getContext(){
		return context;
	}
	
	/**
	 * Fetched from the factory on each call rather than kept in a field.
	 */
	private ProviderManager getProviderManager() throws CryptoException {
		return ProviderManager.Factory.getInstance(context);
	}


	/**
	 * 初始化
	 */
	public void initialize() {
		try {
			getProviderManager().initialize();
		} catch (Exception e) {
			setError(e.getMessage());
		}
	}

	@Override
	public void finalize() {
		try {
			getProviderManager().finalize();
		} catch (Exception e) {
			setError(e.getMessage());
		}
	}

	/**
	 * 获得版本号
	 * @return
	 */
	public int getVersion() {
		try {
			Version version = getProviderManager().getVersion();
			// Packs major and minor into one int: version 3.12 becomes 3012.
			return version.getMajorVersion()*1000+version.getMinorVersion();
		} catch (Exception e) {
			setError(e.getMessage());
		}
		return 0;
	}
	
	/**
	 * 获得数字认证助手版本
	 * @return
	 */
	public int getAssistorVersion(){
		try {
			// Read from the assistor's configuration instead of the provider manager, packed the
			// same way.
			Version version = CryptoConfigFactory.getInstance(context).createFromAssistor(context).getVersion();
			return version.getMajorVersion()*1000+version.getMinorVersion();
		} catch (Exception e) {
			setError(e.getMessage());
		}
		return 0;
	}
	

	/**
	 * 重新加载设备
	 */
	public void reloadDevice() {
		// Each step records its own errors, so a failure while closing does not stop the reload.
		closeAllDevice();
		loadDevice();
	}


	/**
	 * 重置
	 */
	public void reset() {
		try {
			// Any exception is dropped, and the error is cleared afterwards, so hasError is false
			// after reset.
			getProviderManager().reset();
		} catch (Exception e) {
			
		}
		cleanError();
	}

	/**
	 * 加载设备
	 */
	public void loadDevice() {
		try {
			// listCert runs only when getDevices returns null, so a repeat call after devices are
			// listed does nothing.
			if (getProviderManager().getDevices() == null) {
				getProviderManager().listCert();
			}
		} catch (Exception e) {
			setError(e.getMessage());
		}
	}

	/**
	 * 获得证书个数
	 * @return
	 */
	public int getCertCount() {
		try {
			return getProviderManager().getCertCount();
		} catch (Exception e) {
			setError(e.getMessage());
		}
		return 0;
	}

	/**
	 * 获得证书
	 * @param index 证书序号
	 * @return
	 */
	public WKCert getCert(String index) {
		try {
			// The index arrives as a string: "abc" records the NumberFormatException message and
			// returns null.
			Cert cert = getProviderManager().getCert(Integer.parseInt(index));
			if (cert != null) {
				return new WKCert(this, cert);
			} else {
				setError("没有对应的证书");
			}
		} catch (Exception e) {
			setError(e.getMessage());
		}
		return null;
	}
	
	/**
	 * 获得签名证书个数
	 * @return
	 */
	public int getSignCertCount(){
		try{
			return getProviderManager().getSignCertCount();
		}catch(Exception e){
			setError(e.getMessage());
		}
		return 0;
	}

	/**
	 * 获得签名证书
	 * @param index 证书序号
	 * @return
	 */
	public WKCert getSignCert(String index){
		try{
			Cert cert = getProviderManager().getSignCert(Integer.parseInt(index));
			if (cert != null) {
				return new WKCert(this, cert);
			} else {
				setError("没有对应的证书");
			}
		}catch(Exception e){
			setError(e.getMessage());
		}
		return null;
	}
	
	/**
	 * 获得加密证书个数
	 * @return
	 */
	public int getEncryptCertCount(){
		try{
			return getProviderManager().getEncryptCertCount();
		}catch(Exception e){
			setError(e.getMessage());
		}
		return 0;
	}

	/**
	 * 获得加密证书
	 * @param index 证书序号
	 * @return
	 */
	public WKCert getEncryptCert(String index){
		try{
			Cert cert = getProviderManager().getEncryptCert(Integer.parseInt(index));
			if (cert != null) {
				return new WKCert(this, cert);
			} else {
				setError("没有对应的证书");
			}
		}catch(Exception e){
			setError(e.getMessage());
		}
		return null;
	}

	/**
	 * 选择证书
	 * @param isForce 是否强制
	 * @return
	 */
	public WKCert selectCert(boolean isForce) {
		try {
			// Whatever selectCert returns is wrapped directly; errors from the selection are
			// recorded and null returned.
			return new WKCert(this, getProviderManager().selectCert(isForce));
		} catch (Exception e) {
			setError(e.getMessage());
		}
		return null;
	}

	/**
	 * 选择签名证书
	 * @param isForce 是否强制
	 * @return
	 */
	public WKCert selectSignCert(boolean isForce){
		try {
			return new WKCert(this, getProviderManager().selectSignCert(isForce));
		} catch (Exception e) {
			setError(e.getMessage());
		}
		return null;
	}

	/**
	 * 选择加密证书
	 * @param isForce 是否强制
	 * @return
	 */
	public WKCert selectEncryptCert(boolean isForce){
		try {
			return new WKCert(this, getProviderManager().selectEncryptCert(isForce));
		} catch (Exception e) {
			setError(e.getMessage());
		}
		return null;
	}

	/**
	 * 获得最近选择的证书
	 * @return
	 */
	public WKCert getSelectCert() {
		try {
			Cert cert = getProviderManager().getSelectCert();
			if(cert != null){
				return new WKCert(this, cert);
			}else
				setError("没有对应的证书");
		} catch (Exception e) {
			setError(e.getMessage());
		}
		return null;
	}

	/**
	 * 获得设备个数
	 * @return
	 */
	public int getDeviceCount() {
		try {
			return getProviderManager().getDeviceCount();
		} catch (Exception e) {
			setError(e.getMessage());
		}
		return 0;
	}

	/**
	 * 获得设备
	 * @param index 设备序号
	 * @return
	 */
	public WKDevice getDevice(String index) {
		try {
			Device device = getProviderManager().getDevice(Integer.parseInt(index));
			// The device is wrapped as returned; only a parse or lookup exception gives null.
			return new WKDevice(this, device);
		} catch (Exception e) {
			setError(e.getMessage());
		}
		return null;
	}

	/**
	 * 获得最近选择的设备
	 * @return
	 */
	public WKDevice getSelectDevice() {
		try {
			Device device = getProviderManager().getSelectDevice();
			if (device != null) {
				return new WKDevice(this, device);
			} else {
				setError("没有对应的设备");
			}
		} catch (Exception e) {
			setError(e.getMessage());
		}
		return null;
	}

	/**
	 * 选择设备
	 * @param isForce 是否强制
	 * @return
	 */
	public WKDevice selectDevice(boolean isForce) {
		try {
			return new WKDevice(this, getProviderManager().selectDevice(isForce));
		} catch (Exception e) {
			setError(e.getMessage());
		}
		return null;
	}

	/**
	 * 关闭所有设备
	 */
	public void closeAllDevice(){
		try {
			getProviderManager().closeAllDevice();
		} catch (Exception e) {
			setError(e.getMessage());
		}
	}


	/**
	 * 根据证书B64获得证书
	 * @param certB64 证书B64
	 * @return
	 */
	public WKCert createCertFromB64(String certB64) {
		try {
			Cert cert = ObjectFactory.getInstance(context)
					.createCert();
			cert.parse(certB64);
			return new WKCert(this, cert);
		} catch (Exception e) {
			setError(e.getMessage());
		}
		return null;
	}


	/**
	 * 创建文件设备
	 * @param devName 设备名称
	 * @param fileType 文件类型
	 * @param location 存储位置（SDCard,Memory）
	 * @return
	 */
	public WKDevice createFileDevice(String devName,String fileType,String location){
		try{
			// Any location other than exactly "Memory" (case-sensitive) stores on SDCard; a null
			// location throws and is recorded.
			FileDevicePosition fileDevicePosition  = FileDevicePosition.SDCard;
			if(location.equals("Memory"))
				fileDevicePosition = FileDevicePosition.Memory;
			 
			Device device;
			// Only "BKS" and "PKCS12" are accepted; anything else records an error and returns
			// null.
			if(fileType.equals("BKS"))
				device = getProviderManager().createFileDevice(devName, FileType.BKS,fileDevicePosition);
			else if(fileType.equals("PKCS12"))
				device = getProviderManager().createFileDevice(devName, FileType.PKCS12,fileDevicePosition);
			else{
				setError("不支持的文件类型");
				return null;
			}
			return new WKDevice(this,device);
		}catch(Exception e){
			setError(e.getMessage());
		}
		return null;
	}
	
	/**
	 * 删除文件设备
	 * @param device
	 */
	public void deleteFileDevice(WKDevice device){
		try {
			// Unwraps the WKDevice so the provider manager receives its underlying Device.
			getProviderManager().deleteFileDevice(device.getDevice());
		} catch (Exception e) {
			setError(e.getMessage());
		}
	}
	
	/**
	 * 使用pkcs12创建文件设备
	 * @param devName 设备名称
	 * @param fileType 文件类型
	 * @param b64Pkcs12 Pkcs12的b64串
	 * @param password 密码
	 * @param location 存储位置(SDCard,Memory)
	 * @return
	 */
	public WKDevice createFileDeviceWithPKCS12(String devName,String fileType,String b64Pkcs12,String password,String location){
		try{
		
			Device device;
			FileDevicePosition fileDevicePosition  = FileDevicePosition.SDCard;
			if(location.equals("Memory"))
				fileDevicePosition = FileDevicePosition.Memory;
			
			// b64Pkcs12 is decoded inside each branch, so an unsupported fileType is rejected
			// without decoding it.
			if(fileType.equals("BKS"))
				device = getProviderManager().createFileDeviceWithPKCS12(devName, 
					FileType.BKS,Base64.decode(b64Pkcs12, Base64.DEFAULT), password,fileDevicePosition);
			else if(fileType.equals("PKCS12"))
				device = getProviderManager().createFileDeviceWithPKCS12(devName, 
						FileType.PKCS12,Base64.decode(b64Pkcs12, Base64.DEFAULT), password,fileDevicePosition);
			else{
				setError("不支持的文件类型");
				return null;
			}
			return new WKDevice(this, device);
		}catch(Exception e){
			setError(e.getMessage());
		}
		return null;
	}
	
	/**
	 * 获得工具
	 * @return
	 */
	public WKUtil getUtil(){
		// A new WKUtil is built on every call, sharing this manager and its error field.
		return new WKUtil(this);
	}

	/**
	 * 清除错误信息
	 */
	public void cleanError() {
		error = "";
	}

	/**
	 * 是否存在错误
	 * @return
	 */
	public boolean hasError() {
		// The null check covers setError(e.getMessage()) with an exception that has no message;
		// such a failure stores null and reads as no error.
		return error != null && error.length() != 0;
	}

	/**
	 * 获得错误信息
	 * @return
	 */
	public String getError() {
		return error;
	}

	/**
	 * 设置错误信息
	 * @param error 错误信息
	 */
	public void setError(String error) {
		this.error = error;
	}
}
