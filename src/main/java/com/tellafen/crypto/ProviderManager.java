/*
 * Declares what an Android app calls to manage crypto providers, devices, containers and
 * certificates, plus a Factory that hands out one shared implementation. Factory creates the
 * implementation through ObjectFactory on first use and rebinds the given Context on each later
 * call, so the latest caller's Context is the one in effect. Providers can be supplied as a list,
 * from a CryptoConfig, through the assistor or from a local directory. Devices and certificates
 * are then reached by index getters with counts, or by select methods that may throw
 * CancelException.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigListener;
import com.tellafen.crypto.config.VersionChecker;
import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.NoDeviceExistException;
import com.tellafen.crypto.exception.PendingException;
import com.tellafen.crypto.exception.VersionCheckException;
import com.tellafen.crypto.filter.CertFilter;

import java.io.IOException;
import java.util.List;

public interface ProviderManager {

	/**
	 * Holds the two storage places a file device can be created in; it is taken by
	 * createFileDevice and createFileDeviceWithPKCS12.
	 */
	public static enum FileDevicePosition {
		SDCard, Memory
	}

	static class Factory {

		/**
		 * Shared instance, which stays null until getInstance has created one.
		 */
		private static ProviderManager manager = null;

		/**
		 * Any exception thrown during creation or the first setContext is rethrown as
		 * CryptoException with the cause's message appended. If setContext fails after creation,
		 * the instance is already stored, so the next call reuses it.
		 */
		public static ProviderManager getInstance(Context context) throws CryptoException {
			if(manager == null) {
				try {
					manager = ObjectFactory.getInstance(context).createProviderManager();
					manager.setContext(context);
				} catch(Exception e) {
					throw new CryptoException("创建ProviderManager失败: " + e.getMessage());
				}
			} else {
				// Later calls replace the context on the existing instance instead of building a
				// new one.
				manager.setContext(context);
			}
			return manager;
		}

	}

	public void setContext(Context context);

	public void setDefaultLogin(Login login);

	public void setDefaultProgress(Progress progress);

	public Login getDefaultLogin();

	public Progress getDefaultProgress();

	public boolean isInited();

	public void addProviders(List<Provider> providers);

	public void addProvidersFromConfig(CryptoConfig cryptoConfig);

	public void addProvidersFromAssistor(Context context) throws CryptoConfigException;

	/**
	 * Unlike the one-argument form, this overload also takes a listener and a VersionChecker, and
	 * it can also fail with VersionCheckException or PendingException.
	 */
	public void addProvidersFromAssistor(Context context, CryptoConfigListener listener,
	        VersionChecker versionChecker) throws CryptoConfigException, VersionCheckException,
	        PendingException;

	/**
	 * fileDir names a local directory, and reading from it can fail with IOException as well as
	 * the configuration errors.
	 */
	public void addProvidersFromLocal(Context context,String fileDir) throws CryptoException, 
	        CryptoConfigException, IOException ;
	
	public void setLicense(String license) throws CryptoConfigException;

	public void addProvider(Provider provider);

	public void setProviders(List<Provider> providers);

	public void clearProviders();

	public List<Provider> getProviders();

	public void initialize();

	/**
	 * Because this is a public no-argument method named finalize, an implementation's body also
	 * overrides Object.finalize and may be run by the garbage collector, not only by explicit
	 * calls.
	 */
	public void finalize();

	public void reset();

	public List<Device> listDevice();

	public void bindDevice(List<String> names, List<String> paths);

	public List<Container> listContainer() throws DeviceException;

	public Version getVersion();

	public int getDeviceCount();

	public void setDeviceListener(DeviceListener deviceListener);

	public DeviceListener getDeviceListener();

	public Device getDevice(int i) throws NoDeviceExistException;

	public void setEnableProgress(boolean enable);

	public boolean isEnableProgress();

	/**
	 * Takes the position as a String, unlike createFileDevice, which takes the FileDevicePosition
	 * enum.
	 */
	public void setFileDevicePosition(String fileDevicePosition) throws DeviceException;

	public Device createFileDevice(String name, FileType fileType, FileDevicePosition position)
	        throws DeviceException;

	public Device createSecureCoreDevice(String name, String password) throws DeviceException;

	/**
	 * Like createFileDevice, but it also receives PKCS#12 bytes and the password for them.
	 */
	public Device createFileDeviceWithPKCS12(String name, FileType fileType, byte[] pfx,
	        String password, FileDevicePosition position) throws DeviceException;

	public List<Device> getDevices();
	public List<Container> getContainers();

	public Device getSelectDevice();

	/**
	 * Interface fields are implicitly public static final, so this one CertFilter is fetched once
	 * when the interface initializes and is shared by every implementation and caller.
	 */
	CertFilter certFilter = CertFilter.getInstance();

	/**
	 * The select methods come in pairs, one form taking a caller-supplied DeviceSelect or
	 * CertSelect. Every form declares CancelException, which callers must handle.
	 */
	public Device selectDevice(boolean useDefault) throws NoDeviceExistException, CancelException;

	public Device selectDevice(boolean useDefault, DeviceSelect deviceSelect)
	        throws NoDeviceExistException, CancelException;

	public void closeAllDevice();

	public void deleteFileDevice(Device device) throws DeviceException;

	public List<Cert> listCert() throws DeviceException, ConnectionException;

	public int getSignCertCount() throws DeviceException;

	public int getCertCount() throws DeviceException;

	public Cert getCert(int i) throws DeviceException, NoCertExistException;

	public Cert getSignCert(int i) throws DeviceException, NoCertExistException;

	public Cert getSelectCert();

	/**
	 * The plain, sign and encrypt certificate selectors share the same pair of signatures and the
	 * same checked exceptions.
	 */
	public Cert selectCert(boolean useDefault) throws NoCertExistException, DeviceException,
	        CancelException;

	public Cert selectCert(boolean useDefault, CertSelect certSelect) throws NoCertExistException,
	        DeviceException, CancelException;

	public Cert selectSignCert(boolean useDefault) throws NoCertExistException, DeviceException,
	        CancelException;

	public Cert selectSignCert(boolean useDefault, CertSelect certSelect)
	        throws NoCertExistException, DeviceException, CancelException;

	public Cert getEncryptCert(int i) throws DeviceException, NoCertExistException;

	public int getEncryptCertCount() throws DeviceException;

	public Cert selectEncryptCert(boolean useDefault) throws NoCertExistException, DeviceException,
	        CancelException;

	public Cert selectEncryptCert(boolean useDefault, CertSelect certSelect)
	        throws NoCertExistException, DeviceException, CancelException;

	public List<Cert> getCerts();

}
