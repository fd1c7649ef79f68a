/*
 * Presents one device reached through zfnzSimKeyInterface as a Device. open() connects by address
 * and opens the configured application, storing the device handle hDev and application handle hApp
 * that later calls pass to the interface. Most operations begin with checkDeviceOpened. File
 * writes and container creation or deletion call login() first, which opens the device if needed
 * and remembers the PIN. Symmetric keys live only in the in-memory keys map, with bytes drawn from
 * the device's random generator, while data files and containers live on the device. listContainer
 * rebuilds the containers list, and close() closes those wrappers before closing the application
 * and disconnecting.
 */
package com.tellafen.crypto.imp.zfnzsim;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.FormatDeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.CertImp;
import com.tellafen.crypto.imp.DeviceBase;
import com.tellafen.crypto.util.LogUtil;
import com.longmai.security.plugin.SOF_DeviceLib;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceZfnzsim extends DeviceBase {
	static final int MaxObjectCount = 128;
	private String pin;
	/**
	 * Zero means not open: isOpened tests this value, and open() and close() reset it to zero.
	 */
	private long hDev = 0;
	/**
	 * Application handle set by open() and format() and zeroed by close(); file, login and
	 * container calls pass it.
	 */
	public long hApp = 0;
	private String serialNumber = "";
	private String version = "";
	/**
	 * Filled by getDeviceInfo during open(); its first element is later handed to Format.
	 */
	private long[] devAuthAlgId = new long[2];
	/**
	 * Set only after the interface login returns without throwing, and cleared by logout().
	 */
	private boolean isLogined = false;
	/**
	 * createContainer uses this single name whatever container type is asked for.
	 */
	private final String DEFAULT_CONTAINER = "KOAL_ECC";
	/**
	 * Name-to-key map that holds every symmetric key; generateKey and importKey replace an entry
	 * with the same name.
	 */
	private Map<String, SKey> keys = new HashMap<String, SKey>();
	/**
	 * Wrappers handed out by listContainer and createContainer; finalizeContainers closes and
	 * empties them.
	 */
	List<ContainerZfnzsim> containers = new ArrayList<ContainerZfnzsim>();
	private String devAddress;
	private String appName;

	public DeviceZfnzsim(Provider provider, String name, String appName) {
		super(provider);
		this.devAddress = name;
		this.appName = appName;
	}

	private String getKeyTag() {
		return this.getName();

	}

	public long getDeviceHandle() {
		return hDev;
	}

	/**
	 * Combines provider config values with the serial and version cached by open(), so the device
	 * must already be open; any failure is logged and wrapped in DeviceException. The PIN length
	 * range of 4 to 32 is fixed here and enforced by setPassword.
	 */
	public Device.DeviceInfo getDeviceInfo() throws DeviceException {
		try {
			checkDeviceOpened();
			Device.DeviceInfo info = new Device.DeviceInfo();
			info.setDeviceName(getProvider().getConfig().getDeviceName());
			info.setType("zfsim-key");
			info.setSubType(getProvider().getConfig().getName());
			info.setLabel(info.getDeviceName());
			info.setManufacturerID("tellafen");
			info.setMinPinLen(4);
			info.setMaxPinLen(32);
			info.setSerialNumber(this.serialNumber);
			info.setHardwareVersion(this.version);
			info.setFirmwareVersion(this.version);
			// This second call replaces the earlier manufacturer ID, so the reported value is
			// "zfsim".
			info.setManufacturerID("zfsim");
			return info;
		} catch (Exception e) {
			LogUtil.error("获取设备信息失败", e.getMessage());
			throw new DeviceException(e);
		}
	}

	@Override
	public int getKeystoreVersion() {
		return 0;
	}

	@Override
	public void open() throws DeviceOpenException, ConnectionException {
		if (this.isOpened()) {
			return;
		}
		try {
			// Handles come back through out arrays, and only slot 0 is read.
			long[] hDevice = new long[2];
			if (zfnzSimKeyInterface.connectDevice(devAddress, hDevice) != 0) {
				throw new DeviceOpenException();
			}
			this.hDev = hDevice[0];
			Device.DeviceInfo info = new Device.DeviceInfo();
			// Caches the serial number and hardware version for getDeviceInfo, and the serial
			// bytes later go to initPassword and format.
			zfnzSimKeyInterface.getDeviceInfo(this.hDev, info, this.devAuthAlgId);
			this.serialNumber = info.getSerialNumber();
			this.version = info.getHardwareVersion();
			long[] hApplication = new long[2];
			long rtn = zfnzSimKeyInterface.openApplication(this.hDev, this.appName, hApplication);
			if (rtn != 0) {
				throw new DeviceOpenException();
			}
			this.hApp = hApplication[0];

		} catch (Exception e) {

			LogUtil.error(devAddress, "connect failed");
			// Every failure above lands here, including the DeviceOpenException thrown in the try.
			// hDev is zeroed before disconnecting so isOpened reports false even if disconnect
			// throws; disconnect errors are ignored and the original cause is wrapped.
			long h = this.hDev;
			this.hDev = 0;
			if (h != 0) {
				try {
					zfnzSimKeyInterface.disConnect(h);
				} catch (Exception ignore) {
				}
			}
			throw new DeviceOpenException(e);

		}
	}

	public boolean isOpened() {
		return this.hDev != 0;
	}

	/**
	 * Logs out while the handles are still valid, then closes containers before the application
	 * and the application before disconnecting. An exception is only logged, and handles not yet
	 * reached keep their values.
	 */
	public void close() {
		this.logout();
		if (this.isOpened()) {
			try {
				this.finalizeContainers();
				zfnzSimKeyInterface.closApplication(this.hApp);
				this.hApp = 0;
				zfnzSimKeyInterface.disConnect(hDev);
				hDev = 0;
			} catch (Exception e) {
				LogUtil.error(this.getKeyTag(), "断开连接失败，错误码");
			}
		}
	}

	/**
	 * Reuses the PIN from the last successful login or setPassword, falling back to the base class
	 * default login when none is remembered.
	 */
	public void login() throws LoginException, ConnectionException {
		String pin = this.pin;
		if (pin == null) {
			login(this.getDefaultLogin());
		} else {
			login(pin);
		}
	}

	/**
	 * Returns at once when already logged in, even if a different password is given. Opens the
	 * device lazily. A DeviceException from the interface becomes LoginException, while
	 * ConnectionException passes through unchanged.
	 */
	public void login(String password) throws LoginException, ConnectionException {
		try {
			if (this.isLogined()) {
				return;
			}
			if (!this.isOpened()) {
				try {
					this.open();
				} catch (ConnectionException e) {
					throw e;
				} catch (Exception e) {
					throw new DeviceOpenException(e);
				}
			}
			zfnzSimKeyInterface.login(hApp, password);
			this.isLogined = true;
			// Remembered so that the no-argument login() can log in again with the same PIN.
			pin = password;
		} catch (ConnectionException ce) {
			throw ce;
		} catch (DeviceException de) {

			throw new LoginException(de);
		}
	}

	/**
	 * Length is checked before the device is used, so a 3-character password ends in
	 * IllegalArgumentException rather than SetPasswordException. Because login(oldPassword)
	 * returns early when a session exists, the old password may then be checked only by ChangePin.
	 */
	public void setPassword(String oldPassword, String newPassword)
			throws SetPasswordException, DeviceException, ConnectionException {
		this.checkDeviceOpened();
		DeviceInfo info = this.getDeviceInfo();

		if (newPassword.length() < info.getMinPinLen() || newPassword.length() > info.getMaxPinLen()) {
			throw new IllegalArgumentException("密码长度不合法");
		}
		try {
			login(oldPassword);
			zfnzSimKeyInterface.ChangePin(hApp, oldPassword, newPassword);
			pin = newPassword;
		} catch (DeviceException de) {

			throw new SetPasswordException(de);
		} catch (LoginException de) {
			throw new SetPasswordException(de);
		}

	}

	@Override
	public void initPassword(String soPassword, String initUserPassword) throws SetPasswordException, DeviceException {
		try {
			if (zfnzSimKeyInterface.initPassword(this.hApp, serialNumber.getBytes(), initUserPassword) != 0) {
				throw new SetPasswordException();
			}
		} catch (Exception e) {
			throw new SetPasswordException();
		}
	}

	public boolean isLogined() {
		return this.isLogined;
	}

	/**
	 * Interface errors are only logged; local state is cleared regardless, so isLogined turns
	 * false and the remembered PIN is dropped.
	 */
	public void logout() {
		if (!this.isLogined()) {
			return;
		}
		try {
			zfnzSimKeyInterface.logout(hApp);
			LogUtil.debug(this.getKeyTag(), "logout success");
		} catch (Exception e) {
			LogUtil.error(this.getKeyTag(), "logout session failed");

		}
		this.isLogined = false;
		pin = null;
	}

	private String getContainerType(int[] type) {
		if (type[0] == 1) {
			return "RSA";
		} else if (type[0] == 2) {
			return "SM2";
		} else {
			return "";
		}
	}

	/**
	 * Returns null when the interface returns no certificate bytes; other failures become
	 * DeviceException. Callers pass signFlag 1 for the signing certificate and 0 for the
	 * encryption certificate.
	 */
	private Cert getCert(long hContainer, int signFlag, int certLen) throws DeviceException {
		CertImp imp;
		try {
			checkDeviceOpened();
			byte[] Cert = zfnzSimKeyInterface.getCert(hContainer, signFlag, certLen);
			if (Cert == null)
				return null;
			imp = new CertImp(Cert);

		} catch (Exception e) {
			throw new DeviceException(e);
		}
		Cert c = imp;
		return c;
	}

	void finalizeContainers() {
		for (ContainerZfnzsim c : containers)
			c.close();
		containers.clear();
	}

	/**
	 * Closes and drops earlier wrappers, then for each container name opens it, reads its type,
	 * builds a wrapper and attaches the signing and then the encryption certificate and public
	 * key. The returned list is the field itself, so a later listContainer or close() empties it.
	 */
	public List<? extends Container> listContainer() throws DeviceException, ConnectionException {
		try {
			checkDeviceOpened();
			this.finalizeContainers();
			String[] container = zfnzSimKeyInterface.listContainers(hApp);

			for (String c : container) {
				String[] containerType = new String[1];
				long[] hContainer = new long[1];
				zfnzSimKeyInterface.openContainer(hApp, c, hContainer);

				// When the info call fails, the open handle is released through a temporary
				// wrapper's close() and the name is skipped.
				long rtn = zfnzSimKeyInterface.getContainerInfo(hContainer[0], containerType);
				if (rtn != 0 || rtn != 0) {
					if (hContainer[0] != 0)
						new ContainerZfnzsim(this, containerType[0], c, hContainer[0]).close();
					continue;
				}
				ContainerZfnzsim containerZfsim = new ContainerZfnzsim(this, containerType[0], c, hContainer[0]);
				{

					int[] signCertLen = new int[1];
					Cert signCert = getCert(hContainer[0], 1, signCertLen[0]);
					// For RSA the key length is the modulus bit length, so a 2048-bit modulus
					// gives 2048. For EC keys it is the field size in bits, and the raw public key
					// blob is exported from the device instead of storing the PublicKey.
					if (signCert != null && signCert.isSignCert()) {
						X509Certificate cert = signCert.getX509Certificate();
						containerZfsim.setSignX509Cert(cert);

						PublicKey pk = cert.getPublicKey();
						if (pk instanceof org2.bouncycastle.jce.provider.JCERSAPublicKey) {
							containerZfsim.setRSASignPubKey(pk);
							int len = ((org2.bouncycastle.jce.provider.JCERSAPublicKey) pk).getModulus().bitLength();

							containerZfsim.setKeyLen(true, len);
						} else if (pk instanceof org2.bouncycastle.jce.provider.JCEECPublicKey) {
							int len = ((org2.bouncycastle.jce.provider.JCEECPublicKey) pk).getQ().getX().getFieldSize();
							containerZfsim.setKeyLen(true, len);

							// Two-step export: the first call with a null buffer reports the size
							// in lenBlob[0], then a buffer of that size is filled. A non-zero
							// result throws ContainerException, which aborts the whole listing as
							// DeviceException.
							long[] lenBlob = new long[2];
							rtn = zfnzSimKeyInterface.ExportPublicKeyBlob(hContainer[0], containerType[0], true, null,
									lenBlob);

							if (rtn != 0) {
								throw new ContainerException();
							}
							byte[] publicKeyBlob = new byte[(int) lenBlob[0]];
							rtn = zfnzSimKeyInterface.ExportPublicKeyBlob(hContainer[0], containerType[0], true,
									publicKeyBlob, lenBlob);
							if (rtn != 0) {
								throw new ContainerException();
							}

							containerZfsim.setSM2SignPubKey(publicKeyBlob);

						}

					}

					// Same handling as the signing certificate, using flag 0 and false for the
					// encryption key pair.
					int[] crypteCertLen = new int[1];
					Cert cryptCert = getCert(hContainer[0], 0, crypteCertLen[0]);
					if (cryptCert != null && cryptCert.isEncryptCert()) {
						X509Certificate cert = cryptCert.getX509Certificate();
						containerZfsim.setCryptX509Cert(cert);

						PublicKey pk = cert.getPublicKey();
						if (pk instanceof org2.bouncycastle.jce.provider.JCERSAPublicKey) {
							containerZfsim.setRSACryptPubKey(pk);
							int len = ((org2.bouncycastle.jce.provider.JCERSAPublicKey) pk).getModulus().bitLength();
							containerZfsim.setKeyLen(false, len);
						} else if (pk instanceof org2.bouncycastle.jce.provider.JCEECPublicKey) {
							int len = ((org2.bouncycastle.jce.provider.JCEECPublicKey) pk).getQ().getX().getFieldSize();
							containerZfsim.setKeyLen(false, len);
							long[] lenBlob = new long[2];
							rtn = zfnzSimKeyInterface.ExportPublicKeyBlob(hContainer[0], containerType[0], false, null,
									lenBlob);

							if (rtn != 0) {
								throw new ContainerException();
							}
							byte[] publicKeyBlob = new byte[(int) lenBlob[0]];
							rtn = zfnzSimKeyInterface.ExportPublicKeyBlob(hContainer[0], containerType[0], false,
									publicKeyBlob, lenBlob);
							if (rtn != 0) {
								throw new ContainerException();
							}
							containerZfsim.setSM2CryptPubKey(publicKeyBlob);

						}
					}

				}

				containers.add(containerZfsim);
			}
			return containers;

		} catch (CryptoException e) {
			throw new DeviceException(e);
		}

	}

	public String[] supportSymCryptAlgs() {
		return new String[] { "DESede/ECB/NoPadding", "SSF33/ECB/NoPadding",
				"SSF33/CBC/NoPadding", "SSF33/CBC/PKCS5Padding", "SCB2/ECB/NoPadding", "SMS4/ECB/NoPadding",
				"SMS4/CBC/NoPadding", "SMS4/CBC/PKCS5Padding" };
	}

	/**
	 * The raw bytes from the SKey go to SymCrypterZfnzsim. Any failure, including a null key,
	 * becomes SymCryptException.
	 */
	public SymCrypter createSymCrypter(String alg, boolean encrypt, SKey key, byte[] iv)
			throws SymCryptException, DeviceException {
		checkDeviceOpened();

		try {
			return new SymCrypterZfnzsim(this, alg, encrypt, key.getKey(), iv);
		} catch (Exception e) {
			LogUtil.error(this.getKeyTag(), "encryptInit or decryptInit failed");
			throw new SymCryptException(e);
		}
	}

	

	/**
	 * getKey throws KeyException when the name is absent; it is swallowed so generateKey and
	 * importKey can reuse a name.
	 */
	void deleteKeyIfExist(String name) throws DeviceException, KeyException {
		try {
			SKey key = this.getKey(name);
			this.deleteKey(key);
		} catch (KeyException e) {

		}
	}

	/**
	 * Key length in bytes chosen by algorithm prefix: "DESede/ECB/NoPadding" gives 24, and
	 * "SMS4/CBC/PKCS5Padding" matches SMS4 and gives 16.
	 */
	private int getKeyLength(String alg) throws NoSuchAlgorithmException {
		if (alg.startsWith("DESede")) {
			return 24;
		} else if (alg.startsWith("AES")) {
			return 16;
		} else if (alg.startsWith("SSF33")) {
			return 16;
		} else if (alg.startsWith("SCB2")) {
			return 16;
		} else if (alg.startsWith("SMS4")) {
			return 16;
		}
		throw new NoSuchAlgorithmException("算法" + alg + "不支持");
	}

	/**
	 * The old key with this name is removed before the algorithm is checked, so an unsupported alg
	 * leaves no key under that name and ends in KeyException. The random key is kept only in the
	 * map, not written to the device.
	 */
	public SKey generateKey(String name, String alg) throws KeyException, DeviceException {
		checkDeviceOpened();
		this.deleteKeyIfExist(name);
		try {
			int keyLen = getKeyLength(alg);

			byte[] bkey = this.getRandom(keyLen);
			SKey skey = new SKey(name, bkey);
			keys.put(name, skey);
			LogUtil.debug(getKeyTag(), "generateKey success");
			return skey;
		} catch (Exception e) {
			LogUtil.error(this.getKeyTag(), "generateKey failed");
			throw new KeyException(e);
		}
	}

	/**
	 * The alg argument is not checked or used; the bytes are wrapped in a new SKey under the name.
	 */
	public SKey importKey(String name, String alg, byte[] key) throws KeyException, DeviceException {
		checkDeviceOpened();
		this.deleteKeyIfExist(name);
		try {
			SKey skey = new SKey(name, key);
			keys.put(name, skey);
			LogUtil.debug(getKeyTag(), "generateKey success");
			return skey;
		} catch (Exception e) {
			LogUtil.error(this.getKeyTag(), "createObject skey failed");
			throw new KeyException(e);
		}

	}

	/**
	 * A missing name throws KeyException inside the try, which is caught and wrapped again, so
	 * callers receive a KeyException whose cause is a KeyException.
	 */
	public SKey getKey(String name) throws KeyException, DeviceException {
		checkDeviceOpened();
		try {

			if (!keys.containsKey(name)) {
				LogUtil.debug(this.getKeyTag(), "can not find skey " + name);
				throw new KeyException();
			}
			return keys.get(name);

		} catch (Exception e) {
			LogUtil.error(this.getKeyTag(), "find key " + name + " failed");
			throw new KeyException(e);
		}
	}

	/**
	 * A null key is ignored, and removing a name that is not present raises no error.
	 */
	public void deleteKey(SKey key) throws KeyException, DeviceException {
		checkDeviceOpened();
		if (key == null)
			return;
		try {
			keys.remove(key.getName());
			LogUtil.debug(this.getKeyTag(), "delete key " + key.getName() + " success");
		} catch (Exception e) {
			LogUtil.error(this.getKeyTag(), "delete key " + key.getName() + " failed");
			throw new KeyException(e);
		}
	}

	/**
	 * Uses the device handle rather than the application handle, so no login is needed.
	 */
	public byte[] getRandom(int byteLen) throws DeviceException {
		try {
			checkDeviceOpened();
			byte[] data = zfnzSimKeyInterface.genRandom(hDev, byteLen);
			return data;
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "generateRandom failed");
			throw new DeviceException(e);
		}
	}

	/**
	 * Queries the file size first and sizes the buffer from it before reading. When the query
	 * fails, the last SOF error code is logged and passed to ErrorMessage.checkMessage before
	 * DataException is thrown; all failures leave as DataException.
	 */
	public byte[] readData(String name) throws DataException, DeviceException, LoginException {
		checkDeviceOpened();
		try {
			long[] fileSize = new long[1];
			long[] readRights = new long[1];
			long[] writeRights = new long[1];
			if (zfnzSimKeyInterface.GetFileInfo(hApp, name, fileSize, readRights, writeRights) != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(this.getKeyTag(), "获取文件信息失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode, this);
				throw new DataException();
			}
			byte[] output = new byte[(int) fileSize[0]];
			long rtn = zfnzSimKeyInterface.ReadFile(hApp, name, fileSize[0], output);

			if (rtn != 0) {
				throw new DataException();
			}
			return output;
		} catch (Exception e) {
			LogUtil.error(this.getKeyTag(), "find data " + name + " failed");
			throw new DataException(e);
		}
	}

	/**
	 * Deletes any file with this name before writing, so existing content is replaced; if the
	 * write then fails, the old content is already gone. needLogin is forwarded to the interface
	 * with the data.
	 */
	public void writeData(String name, byte[] data, boolean needLogin)
			throws DataException, DeviceException, LoginException, ConnectionException {
		checkDeviceOpened();
		this.login();
		this.deleteData(name);
		try {
			if (zfnzSimKeyInterface.WriteFile(hApp, name, data, needLogin) != 0) {
				throw new DataException();
			}
			LogUtil.debug(this.getKeyTag(), "createObject data success");
		} catch (Exception e) {
			LogUtil.error(this.getKeyTag(), "createObject data failed");
			throw new DataException(e);
		}
	}

	/**
	 * Logs in first, because file deletion goes through the application opened by open().
	 */
	public void deleteData(String name) throws DataException, DeviceException, LoginException, ConnectionException {
		checkDeviceOpened();
		this.login();
		try {
			long rtn = zfnzSimKeyInterface.DeleteFile(hApp, name);
			// a missing file is not treated as an error
			if (rtn != 0 && rtn != 0x0A000031L) {
				throw new DataException();
			}
			LogUtil.debug(this.getKeyTag(), "delete data success");
		} catch (Exception e) {
			LogUtil.error(this.getKeyTag(), "delete data failed");
			throw new DataException(e);
		}
	}

	/**
	 * EnumFile appends the file names to the list, which is returned as an array; a non-zero
	 * result becomes DataException.
	 */
	public String[] enumData() throws DataException, DeviceException {
		try {
			checkDeviceOpened();
			List<String> files = new ArrayList<String>();
			if (zfnzSimKeyInterface.EnumFile(hApp, files) != 0) {
				throw new DataException();
			}
			LogUtil.debug(this.getKeyTag(), "createObject data success");
			return files.toArray(new String[0]);
		} catch (Exception e) {
			LogUtil.error(this.getKeyTag(), "createObject data failed");
			throw new DataException(e);
		}
	}

	/**
	 * soPassword is not passed to the interface. On success hApp is replaced by the handle of the
	 * newly created application; any failure becomes a FormatDeviceException with no cause.
	 */
	public void format(String soPassword, String label) throws FormatDeviceException, DeviceException {
		try {
			long[] hApplication = new long[2];
			if (zfnzSimKeyInterface.Format(this.hDev, appName.getBytes(), hApplication, label,
					this.serialNumber.getBytes(), devAuthAlgId[0]) != 0) {
				throw new FormatDeviceException();
			}
			this.hApp = hApplication[0];
		} catch (Exception e) {
			FormatDeviceException ex = new FormatDeviceException();
			throw ex;
		}
	}

	/**
	 * If creation fails, a container of the same name is deleted and creation retried. If deletion
	 * also fails, the container is opened; when that open fails, ContainerException is thrown,
	 * otherwise the device is formatted with an empty SO password and its current label before the
	 * retry. The type only labels the returned wrapper.
	 */
	public Container createContainer(String type) throws ContainerException, DeviceException, LoginException {
		this.checkDeviceOpened();
		this.login();

		long[] hContainer = new long[2];
		if (zfnzSimKeyInterface.CreateContainer(hApp, DEFAULT_CONTAINER, hContainer) != 0) {
			if (zfnzSimKeyInterface.DeleteContainer(hApp, DEFAULT_CONTAINER) != 0) {
				if (zfnzSimKeyInterface.openContainer(hApp, DEFAULT_CONTAINER, hContainer) != 0) {
					ContainerException ex = new ContainerException();
					ex.setDetailMessage("打开容器失败");
					throw ex;
				}
				this.format("", this.getDeviceInfo().getLabel());
			}
			if (zfnzSimKeyInterface.CreateContainer(hApp, DEFAULT_CONTAINER, hContainer) != 0) {
				ContainerException ex = new ContainerException();
				ex.setDetailMessage("创建容器失败");
				throw ex;
			}
		}
		// Tracked in containers so finalizeContainers and close() will close it.
		ContainerZfnzsim c = new ContainerZfnzsim(this, type, DEFAULT_CONTAINER, hContainer[0]);
		containers.add(c);
		return c;
	}

	@Override
	public void deleteContainer(Container container) throws ContainerException, DeviceException, LoginException {
		this.checkDeviceOpened();
		this.login();
		// The container passed in is deleted by its name. Wrappers already in the containers list
		// stay there.
		if (zfnzSimKeyInterface.DeleteContainer(hApp, ((ContainerZfnzsim) container).getContainerName()) != 0) {
			ContainerException ex = new ContainerException();
			ex.setDetailMessage("删除容器失败");
			throw ex;
		}
		return;
	}

}
