/*
 * Abstraction over a certificate store, either a soft file or a hardware token. It covers the
 * store's lifecycle (open, close, reset, format), passwords and login state, key containers,
 * certificate lookup and selection, named symmetric keys and crypters, named data records, random
 * bytes and named transactions. DeviceInfo holds descriptive values. Many methods declare
 * DeviceException, and several also declare ConnectionException or LoginException.
 */
package com.tellafen.crypto;

import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.FormatDeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SymCryptException;

import java.util.List;

/**
 * 证书设备：软证书文件或硬件介质
 */
public interface Device {
	/**
	 * Plain mutable holder with no validation. Every String field reads null until its setter is
	 * called.
	 */
	public static class DeviceInfo {
		private String label;
		private String deviceName;
		private String type;
		private String subType;
		private String manufacturerID;
		private String serialNumber;
		private String hardwareVersion;
		private String firmwareVersion;
		/**
		 * The PIN length bounds are longs that read 0 until set.
		 */
		private long minPinLen;
		private long maxPinLen;

		public String getLabel() { return label; }
		public void setLabel(String label) { this.label = label; }
		public String getDeviceName() { return deviceName; }
		public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
		public String getType() { return type; }
		public void setType(String type) { this.type = type; }
		public String getSubType() { return subType; }
		public void setSubType(String subType) { this.subType = subType; }
		public String getManufacturerID() { return manufacturerID; }
		public void setManufacturerID(String manufacturerID) { this.manufacturerID = manufacturerID; }
		public String getSerialNumber() { return serialNumber; }
		public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
		public String getHardwareVersion() { return hardwareVersion; }
		public void setHardwareVersion(String hardwareVersion) { this.hardwareVersion = hardwareVersion; }
		public String getFirmwareVersion() { return firmwareVersion; }
		public void setFirmwareVersion(String firmwareVersion) { this.firmwareVersion = firmwareVersion; }
		public long getMinPinLen() { return minPinLen; }
		public void setMinPinLen(long minPinLen) { this.minPinLen = minPinLen; }
		public long getMaxPinLen() { return maxPinLen; }
		public void setMaxPinLen(long maxPinLen) { this.maxPinLen = maxPinLen; }
	}

	public Provider getProvider();
	public void reset();
	public String getName();
	public void cspLogin(String password) throws LoginException, ConnectionException;
	public Login getDefaultLogin();
	public SymCrypter createSymCrypter(String algorithm, boolean encrypt, SKey key) throws SymCryptException, DeviceException;
	public boolean isOpened();
	/**
	 * open declares DeviceOpenException and ConnectionException, while close, reset and isOpened
	 * declare none.
	 */
	public void open() throws DeviceOpenException, ConnectionException;
	public void close();
	public DeviceInfo getDeviceInfo() throws DeviceException;
	/**
	 * format and initPassword both take a security-officer password, and initPassword also takes
	 * the user password. setPassword replaces an old password with a new one and can additionally
	 * fail on the connection.
	 */
	public void format(String soPassword, String label) throws FormatDeviceException, DeviceException;
	public void initPassword(String soPassword, String userPassword) throws SetPasswordException, DeviceException;
	public void setPassword(String oldPassword, String newPassword) throws SetPasswordException, DeviceException, ConnectionException;
	/**
	 * These login overloads take a Login object, no argument, or a password string. Like cspLogin,
	 * they declare only login and connection failures, and logout declares none.
	 */
	public void login(Login login) throws LoginException, ConnectionException;
	public void login() throws LoginException, ConnectionException;
	public void login(String password) throws LoginException, ConnectionException;
	public boolean isLogined();
	public void logout();
	/**
	 * The wildcard return type means callers can read Containers from the list but cannot add to
	 * it without a cast.
	 */
	public List<? extends Container> listContainer() throws DeviceException, ConnectionException;
	public Container createContainer(String id) throws ContainerException, DeviceException, LoginException;
	public void deleteContainer(Container c) throws ContainerException, DeviceException, LoginException;
	/**
	 * listCert declares device and connection failures, while getCerts declares none.
	 */
	public List<Cert> listCert() throws DeviceException, ConnectionException;
	public List<Cert> getCerts();
	/**
	 * Certificates are read by count and index in three groups: all certificates, signing
	 * certificates and encryption certificates. Each getter pairs with its count method, and a
	 * missing certificate raises NoCertExistException.
	 */
	public int getCertCount() throws DeviceException, ConnectionException;
	public Cert getCert(int index) throws DeviceException, NoCertExistException, ConnectionException;
	public int getSignCertCount() throws DeviceException, ConnectionException;
	public Cert getSignCert(int index) throws DeviceException, NoCertExistException, ConnectionException;
	public int getEncryptCertCount() throws DeviceException, ConnectionException;
	public Cert getEncryptCert(int index) throws DeviceException, NoCertExistException, ConnectionException;
	/**
	 * getSelectCert declares no exceptions. Each select overload has a twin that takes a
	 * CertSelect picker, and CancelException, which CertSelect.select declares, can pass through
	 * them.
	 */
	public Cert getSelectCert();
	public Cert selectCert(boolean forceSelect, CertSelect certSelect) throws NoCertExistException, DeviceException, CancelException, ConnectionException;
	public Cert selectCert(boolean forceSelect) throws NoCertExistException, DeviceException, CancelException, ConnectionException;
	public Cert selectSignCert(boolean forceSelect, CertSelect certSelect) throws NoCertExistException, DeviceException, CancelException, ConnectionException;
	public Cert selectSignCert(boolean forceSelect) throws NoCertExistException, DeviceException, CancelException, ConnectionException;
	public Cert selectEncryptCert(boolean forceSelect, CertSelect certSelect) throws NoCertExistException, DeviceException, CancelException, ConnectionException;
	public Cert selectEncryptCert(boolean forceSelect) throws NoCertExistException, DeviceException, CancelException, ConnectionException;
	public int getKeystoreVersion();
	/**
	 * These let a caller check an algorithm name before createSymCrypter.
	 */
	public String[] supportSymCryptAlgs();
	public boolean isSupportSymCryptAlg(String algorithm);
	/**
	 * Same as the earlier createSymCrypter, plus an explicit iv argument.
	 */
	public SymCrypter createSymCrypter(String algorithm, boolean encrypt, SKey key, byte[] iv) throws SymCryptException, DeviceException;
	/**
	 * Symmetric keys are addressed by name. generateKey and importKey create an SKey under a name,
	 * getKey looks it up, and deleteKey takes the SKey itself.
	 */
	public SKey generateKey(String name, String algorithm) throws KeyException, DeviceException;
	public SKey importKey(String name, String algorithm, byte[] keyData) throws KeyException, DeviceException;
	public SKey getKey(String name) throws KeyException, DeviceException;
	public void deleteKey(SKey key) throws KeyException, DeviceException;
	/**
	 * Named data records are stored through writeData with a forceWrite flag. readData and
	 * deleteData address a record by name, and enumData returns the names.
	 */
	public void writeData(String dataName, byte[] data, boolean forceWrite) throws DataException, DeviceException, LoginException, ConnectionException;
	public byte[] readData(String dataName) throws DataException, DeviceException, LoginException;
	public void deleteData(String dataName) throws DataException, DeviceException, LoginException, ConnectionException;
	public String[] enumData() throws DataException, DeviceException;
	/**
	 * The size argument is the number of random bytes requested.
	 */
	public byte[] getRandom(int size) throws DeviceException;
	/**
	 * beginTrans and endTrans bracket a named transaction, and endTrans passes a result flag.
	 * DeviceListener has onBeginTrans and onEndTrans callbacks with the same arguments plus the
	 * device.
	 */
	public void beginTrans(String transName);
	public void endTrans(String transName, boolean result);
}
