/*
 * Adapts a hardware device reached through the SOF_DeviceLib and SOF_AppLib plugin classes to the
 * provider's Device API, covering connection, PIN login and changes, certificate containers,
 * device files, random numbers and symmetric keys. open() connects with devName and authCode,
 * reads the label, serial number and version into buffers, then obtains the application handle for
 * appName; isOpened is just a null check on that handle, so a failed open leaves the object
 * unopened. Operations that change files or containers call login() first, which reuses the cached
 * pin. Native calls return non-zero on failure, after which the code reads SOF_GetLastError and
 * hands the code to ErrorMessage.checkMessage. Symmetric keys are kept only in an in-memory map,
 * while format and initPassword derive the SO PIN from a SHA-1 and Base64 digest of the serial
 * number.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.CertException;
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
import com.longmai.security.plugin.SOF_AppLib;
import com.longmai.security.plugin.SOF_DeviceLib;
import com.longmai.security.plugin.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org2.bouncycastle.crypto.digests.SHA1Digest;
import org2.bouncycastle.jce.provider.JCEECPublicKey;
import org2.bouncycastle.jce.provider.JCERSAPublicKey;
import org2.bouncycastle.util.encoders.Base64;

public class DeviceLmkj extends DeviceBase {
	/**
	 * Size of the label and serial-number buffers that SOF_GetDeviceInfo fills; the whole buffer
	 * becomes a string, so unused trailing bytes remain, which is why the PIN derivations trim the
	 * serial number.
	 */
	static final int MaxObjectCount = 128;

	/**
	 * Password of the last successful login or setPassword; login() reuses it, and logout clears
	 * it so the next login() falls back to getDefaultLogin().
	 */
	private String pin;
	private byte[] label = new byte[MaxObjectCount];
	private byte[] serialNumber = new byte[MaxObjectCount];
	/**
	 * One-element array used as an out parameter by SOF_GetDeviceInfo; getDeviceInfo reports the
	 * same value as both hardware and firmware version.
	 */
	private int[] version = new int[1];
	/**
	 * Non-null only after open() obtained the application handle; isOpened, and so every
	 * checkDeviceOpened guard, depends on this field alone.
	 */
	private SOF_AppLib app = null;
	private boolean isLogined = false;

	/**
	 * Symmetric keys are held only here, keyed by name, so they do not outlive this object and are
	 * never written to the device.
	 */
	private Map<String, SKey> keys = new HashMap<String, SKey>();

	private String devName;
	private String authCode;
	private String appName;
	private String containerName;

	public DeviceLmkj(Provider provider, String name, String authCode,
			String appName, String containerName) {
		super(provider);
		this.devName = name;
		this.authCode = authCode;
		this.appName = appName;
		this.containerName = containerName;
	}

	private String getKeyTag() {
		return getName();
	}

	/**
	 * Opens lazily, so callers can use this accessor without calling open() themselves; if open()
	 * returned without obtaining a handle, the null check turns that into a DeviceException.
	 */
	public SOF_AppLib GetApp() throws DeviceException {
		open();
		SOF_AppLib app = this.app;
		if (app == null)
			throw new DeviceException("设备未连接", null);
		return app;
	}

	@Override
	public Device.DeviceInfo getDeviceInfo() throws DeviceException {
		// Most fields are fixed values; only the serial number and version come from the buffers
		// open() filled, and they stay zero-filled if SOF_GetDeviceInfo was never reached.
		try {
			checkDeviceOpened();
			Device.DeviceInfo info = new Device.DeviceInfo();
			info.setDeviceName(getProvider().getConfig().getDeviceName());
			info.setType("lmkj-key");
			info.setSubType(getProvider().getConfig().getName());
			info.setLabel(info.getDeviceName());
			info.setManufacturerID("tellafen");
			info.setMinPinLen(4);
			info.setMaxPinLen(32);
			info.setSerialNumber(new String(serialNumber));
			info.setHardwareVersion(Integer.toString(version[0]));
			info.setFirmwareVersion(Integer.toString(version[0]));
			info.setManufacturerID("LMKJ");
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
		// Calling open() again on an opened device does nothing, so the library connection is made
		// at most once until close() or disconnect() clears app.
		if (isOpened())
			return;

		try {
			int rtn = SOF_DeviceLib.SOF_Connect(devName, authCode);
			// If checkMessage returns instead of throwing, the method returns with app still null,
			// so isOpened stays false and GetApp reports the device as not connected.
			if (rtn != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(devName, "连接失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode, this);
				return;
			}

			// Busy-wait briefly after connecting before querying the device.
			long t = System.currentTimeMillis();
			// The time spent depends on the scheduler rather than a fixed delay; the elapsed
			// milliseconds are printed so the actual pause can be seen.
			for (int i = 0; i < 100000; i++)
				Thread.yield();
			System.out.println("空转" + (System.currentTimeMillis() - t) + " 毫秒");
			rtn = SOF_DeviceLib.SOF_GetDeviceInfo(label, serialNumber, version);
			// A failed device-info read is reported but does not stop open(); the buffers then
			// keep whatever they held before.
			if (rtn != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(devName, "获取设备信息失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode, this);
			}
			app = SOF_DeviceLib.SOF_GetInstance(appName);
			// Without an application handle the connection is released again and app stays null,
			// so the object remains unopened for the next attempt.
			if (app == null) {
				SOF_DeviceLib.SOF_Disconnect();
				if (rtn != 0) {
					int errCode = SOF_DeviceLib.SOF_GetLastError();
					LogUtil.error(devName, "连接失败，错误码:" + errCode);
					ErrorMessage.checkMessage(errCode, this);
				}
				LogUtil.error(
						devName,
						"连接失败错误码: "
								+ SOF_DeviceLib.SOF_GetLastError());
				return;
			}
		} catch (ConnectionException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.error(devName, "connect failed");
			throw new DeviceOpenException(e);
		}
	}

	@Override
	public boolean isOpened() {
		return app != null;
	}
	
	/**
	 * Resets only local state and makes no library call, unlike close(), so the next open() will
	 * call SOF_Connect again.
	 */
	public  void disconnect()
	{
		app = null;
		isLogined = false;
	}

	@Override
	public void close() {
		// Logout runs before the disconnect because it needs the application handle; app is
		// cleared afterwards even if disconnecting failed.
		logout();
		try {
			SOF_DeviceLib.SOF_Disconnect();
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "断开连接失败，错误码");
		}

		app = null;
	}

	@Override
	public void login() throws LoginException, ConnectionException {
		// A cached password from an earlier login or setPassword takes precedence over the default
		// login supplied by the base class.
		String pin = this.pin;
		if (pin == null) {
			login(getDefaultLogin());
		} else {
			login(pin);
		}
	}

	@Override
	public void login(String password) throws LoginException,
			ConnectionException {
		try {
			// When a session is already active the call returns at once, so the given password is
			// not checked against the device.
			if (isLogined())
				return;

			if (!isOpened()) {
				try {
					open();
				} catch (ConnectionException e) {
					throw e;
				} catch (Exception e) {
					throw new DeviceOpenException(e);
				}
			}

			int[] left = new int[1];
			// The remaining-attempts count written into left is not read here.
			int rtn = app.SOF_Login(password, left);
			if (rtn != 0) {
				try {
					int errCode = SOF_DeviceLib.SOF_GetLastError();
					LogUtil.error(getKeyTag(), "登陆失败，错误码:" + errCode);
					// A DeviceException raised by checkMessage, and the generic one below when
					// checkMessage returns, both reach the outer catch and leave as
					// LoginException; only ConnectionException passes through as is.
					ErrorMessage.checkMessage(errCode, this);
				} catch (ConnectionException e) {
					throw e;
				}catch(DeviceException de)
				{
					throw new DeviceException(de);
				}
				throw new DeviceException("登陆失败", null);
			}

			// The flag and the cached pin are set only after SOF_Login succeeded.
			isLogined = true;
			pin = password;
		} catch (ConnectionException e) {
			throw e;
		} catch (DeviceException de) {
			throw new LoginException(de);
		}
	}

	@Override
	public void setPassword(String oldPassword, String newPassword)
			throws SetPasswordException, DeviceException, ConnectionException {
		checkDeviceOpened();
		// The limits come from getDeviceInfo, fixed at 4 and 32; a three-character new password,
		// for example, fails with IllegalArgumentException before any device call.
		Device.DeviceInfo info = getDeviceInfo();
		if (newPassword.length() < info.getMinPinLen()
				|| newPassword.length() > info.getMaxPinLen())
			throw new IllegalArgumentException("密码长度不合法");

		try {
			// Opens and logs in if needed; if a session is already active this returns immediately
			// and oldPassword is checked only by SOF_ChanegPassWd.
			login(oldPassword);

			int[] retry = new int[1];
			int rtn = app.SOF_ChanegPassWd(oldPassword, newPassword, retry);
			if (rtn != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "登陆失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode, this);
			}

			// Caching the new password lets later login() calls after a logout use it.
			pin = newPassword;
		}catch(DeviceException de)
		{
			throw new SetPasswordException(de);
		} catch (LoginException de) {
			throw new SetPasswordException(de);
		}
	}

	@Override
	public void initPassword(String soPassword, String initUserPassword)
			throws SetPasswordException, DeviceException {
		// The SO PIN is derived from the device serial number.
		SHA1Digest sha1 = new SHA1Digest();
		String seriesNum = this.getDeviceInfo().getSerialNumber().trim();
		sha1.update(seriesNum.getBytes(), 0, seriesNum.getBytes().length);
		int len = sha1.getDigestSize();
		byte[] hash = new byte[len];
		sha1.doFinal(hash, 0);
		byte[] b64hash = Base64.encode(hash);
		byte[] soPin = new byte[6];
		System.arraycopy(b64hash, b64hash.length - 6, soPin, 0, 6);

		int[] pulRetryCount = new int[1];
		// Unblocking with the derived SO PIN sets the user PIN to initUserPassword; unlike most
		// methods this uses app directly without checking that the device is open.
		int rtn = app.SOF_UnblockPIN(new String(soPin), initUserPassword, pulRetryCount);
		if (rtn != 0) {
			int errCode = SOF_DeviceLib.SOF_GetLastError();
			LogUtil.error(getKeyTag(), "登出失败，错误码:" + errCode);
			try {
				// Only a LoginException from checkMessage is turned into SetPasswordException;
				// other exceptions from checkMessage propagate unchanged.
				ErrorMessage.checkMessage(errCode, this);
			} catch (LoginException e) {
				SetPasswordException ex = new SetPasswordException();
				throw ex;
			}
		}
	}

	@Override
	public boolean isLogined() {
		return isLogined;
	}

	/**
	 * 登出。
	 */
	@Override
	public void logout() {
		if (!isLogined())
			return;

		try {
			// A failed library logout is only logged, so logout never throws and the local session
			// state is cleared in every case.
			int rtn = app.SOF_Logout();
			if (rtn != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "登出失败，错误码:" + errCode);
			}
			LogUtil.debug(getKeyTag(), "logout success");
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "logout session failed");
		}

		isLogined = false;
		pin = null;
	}

	/**
	 * Maps the container type code from SOF_GetContainerInfo: 1 gives "RSA", 2 gives "SM2", and
	 * any other value an empty string.
	 */
	private String getContainerType(int[] type) {
		if (type[0] == 1) {
			return "RSA";
		} else if (type[0] == 2) {
			return "SM2";
		}
		return "";
	}

	/**
	 * signFlag 1 exports the signing certificate and 0 the exchange certificate, matching the
	 * flags listContainer passes.
	 */
	private Cert getCert(String containerName, int signFlag)
			throws DeviceException {
		try {
			checkDeviceOpened();

			// The library writes the real length into certLen, and only that many bytes of the
			// 4096-byte buffer are parsed.
			byte[] cert = new byte[4096];
			int[] certLen = new int[1];
			int rtn = app.SOF_ExportUserCert(containerName, signFlag, cert,
					certLen);

			if (rtn != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "获取证书失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode, this);
				// Reached only when checkMessage returns without throwing, so the caller gets null
				// instead of a certificate.
				return null;
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			buf.write(cert, 0, certLen[0]);

			try {
				ByteArrayInputStream bis = new ByteArrayInputStream(
						buf.toByteArray());
				buf.close();
				Cert c = new CertImp(bis);
				bis.close();
				return c;
			} catch (Exception e) {
				throw new CertException(e);
			}
		} catch (Exception e) {
			throw new DeviceException(e);
		}
	}

	@Override
	public List<? extends Container> listContainer() throws DeviceException,
			ConnectionException {
		try {
			checkDeviceOpened();

			List<ContainerLmkj> containers = new ArrayList<ContainerLmkj>();
			List<String> list = new ArrayList<String>();
			// If enumeration itself fails, the method returns an empty list without reporting an
			// error.
			int rtn = app.SOF_EnumContainers(list);
			if (rtn == 0) {
				for (int i = 0; i < list.size(); i++) {
					String containerName = list.get(i);

					int[] containerType = new int[1];
					int[] signKeyLen = new int[1];
					int[] exchKeyLen = new int[1];
					int[] signCertFlag = new int[1];
					int[] exchCertFlag = new int[1];
					rtn = app.SOF_GetContainerInfo(containerName,
							containerType, signKeyLen, exchKeyLen,
							signCertFlag, exchCertFlag);
					// A container whose info cannot be read is skipped, unless checkMessage throws
					// first.
					if (rtn != 0) {
						int errCode = SOF_DeviceLib.SOF_GetLastError();
						LogUtil.error(getKeyTag(), "枚举容器失败，错误码:" + errCode);
						ErrorMessage.checkMessage(errCode, this);
						continue;
					}
					ContainerLmkj ctner = new ContainerLmkj(this,
							getContainerType(containerType), containerName);
					// A signing certificate is loaded only when the device reports flag 1; its
					// public key type then decides how the key length is computed.
					if (signCertFlag[0] == 1) {
						Cert signCert = getCert(containerName, 1);
						X509Certificate cert = signCert.getX509Certificate();
						ctner.setSignX509Cert(cert);
						PublicKey pk = cert.getPublicKey();
						int len;
						// For RSA the key length is the modulus bit length, e.g. a 2048-bit
						// modulus records 2048; for EC keys it is the field size of the point's X
						// coordinate.
						if (pk instanceof JCERSAPublicKey) {
							ctner.setRSASignPubKey(pk);
							JCERSAPublicKey r = (JCERSAPublicKey) pk;
							len = r.getModulus().bitLength();
							ctner.setKeyLen(true, len);
						} else if (pk instanceof JCEECPublicKey) {
							JCEECPublicKey r = (JCEECPublicKey) pk;
							len = r.getQ().getX().getFieldSize();
							ctner.setKeyLen(true, len);
							// set SM2 public key.
							byte[] publicKeyBlob = new byte[132];
							int[] publicKeyLen = new int[1];
							int rtn1 = app.SOF_ExportPublicKeyBlob(
									containerName, 1, publicKeyBlob,
									publicKeyLen);
							if (rtn1 != 0)
								throw new ContainerException();

							ctner.setSM2SignPubKey(publicKeyBlob);
						}
					}

					// Same handling for the exchange certificate, using flag 0 in the library
					// calls and false in setKeyLen.
					if (exchCertFlag[0] == 1) {
						Cert cryptCert = getCert(containerName, 0);
						X509Certificate cert = cryptCert.getX509Certificate();
						ctner.setCryptX509Cert(cert);
						PublicKey pk = cert.getPublicKey();
						int len;
						if (pk instanceof JCERSAPublicKey) {
							ctner.setRSACryptPubKey(pk);
							JCERSAPublicKey r = (JCERSAPublicKey) pk;
							len = r.getModulus().bitLength();
							ctner.setKeyLen(false, len);
						} else if (pk instanceof JCEECPublicKey) {
							JCEECPublicKey r = (JCEECPublicKey) pk;
							len = r.getQ().getX().getFieldSize();
							ctner.setKeyLen(false, len);
							// set SM2 public key.
							byte[] publicKeyBlob = new byte[132];
							int[] publicKeyLen = new int[1];
							int rtn1 = app.SOF_ExportPublicKeyBlob(
									containerName, 0, publicKeyBlob,
									publicKeyLen);
							if (rtn1 != 0)
								throw new ContainerException();
							ctner.setSM2CryptPubKey(publicKeyBlob);
						}
					}
					containers.add(ctner);
				}
			}
			return containers;
		} catch (CryptoException e) {
			throw new DeviceException(e);
		}
	}

	@Override
	public String[] supportSymCryptAlgs() {
		// getKeyLength accepts every algorithm prefix listed here.
		return new String[] { "DES/ECB/NoPadding", "DES/CBC/NoPadding",
				"DES/CBC/PKCS5Padding", "DESede/ECB/NoPadding",
				"DESede/CBC/NoPadding", "DESede/CBC/PKCS5Padding",
				"AES/ECB/NoPadding", "AES/CBC/NoPadding",
				"AES/CBC/PKCS5Padding", "SSF33/ECB/NoPadding",
				"SSF33/CBC/NoPadding", "SSF33/CBC/PKCS5Padding",
				"SCB2/ECB/NoPadding", "SCB2/CBC/NoPadding",
				"SCB2/CBC/PKCS5Padding", "SMS4/ECB/NoPadding",
				"SMS4/CBC/NoPadding", "SMS4/CBC/PKCS5Padding" };
	}

	@Override
	public SymCrypter createSymCrypter(String alg, boolean encrypt, SKey key,
			byte[] iv) throws SymCryptException, DeviceException {
		checkDeviceOpened();

		try {
			return new SymCrypterLmkj(this, alg, encrypt, key.getKey(), iv);
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "encryptInit or decryptInit failed");
			throw new SymCryptException(e);
		}
	}

	/**
	 * getKey throws KeyException for an unknown name, and that exception is swallowed, so callers
	 * can replace a key whether or not it exists.
	 */
	void deleteKeyIfExist(String name) throws DeviceException, KeyException {
		try {
			SKey key = getKey(name);
			deleteKey(key);
		} catch (KeyException e) {
		}
	}

	/**
	 * DESede must be tested before DES because "DESede" also starts with "DES";
	 * "DESede/CBC/PKCS5Padding" yields 24, "DES/ECB/NoPadding" yields 8.
	 */
	private int getKeyLength(String alg) throws NoSuchAlgorithmException {
		if (alg.startsWith("DESede"))
			return 24;
		else if (alg.startsWith("DES"))
			return 8;
		else if (alg.startsWith("AES"))
			return 16;
		else if (alg.startsWith("SSF33"))
			return 16;
		else if (alg.startsWith("SCB2"))
			return 16;
		else if (alg.startsWith("SMS4"))
			return 16;
		else
			throw new NoSuchAlgorithmException("算法" + alg + "不支持");
	}

	@Override
	public SKey generateKey(String name, String alg) throws KeyException,
			DeviceException {
		checkDeviceOpened();

		deleteKeyIfExist(name);

		try {
			final int keyLen = getKeyLength(alg);
			// Key material comes from the device's random generator, e.g. 16 bytes for any AES
			// variant.
			byte[] bkey = getRandom(keyLen);

			SKey skey = new SKey(name, bkey);
			keys.put(name, skey);

			LogUtil.debug(getKeyTag(), "generateKey success");
			return skey;
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "generateKey failed");
			throw new KeyException(e);
		}
	}

	@Override
	public SKey importKey(String name, String alg, byte[] key)
			throws KeyException, DeviceException {
		checkDeviceOpened();

		deleteKeyIfExist(name);

		try {
			SKey skey = new SKey(name, key);
			keys.put(name, skey);

			LogUtil.debug(getKeyTag(), "generateKey success");
			return skey;
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "createObject skey failed");
			throw new KeyException(e);
		}
	}

	@Override
	public SKey getKey(String name) throws KeyException, DeviceException {
		checkDeviceOpened();

		try {
			// A missing name throws inside the try and is then rewrapped by the catch, so callers
			// receive a KeyException in either case.
			if (!keys.containsKey(name)) {
				LogUtil.debug(getKeyTag(), "can not find skey " + name);
				throw new KeyException();
			}
			return keys.get(name);
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "find key " + name + " failed");
			throw new KeyException(e);
		}
	}

	@Override
	public void deleteKey(SKey key) throws KeyException, DeviceException {
		checkDeviceOpened();

		if (key == null)
			return;

		try {
			keys.remove(key.getName());
			LogUtil.debug(getKeyTag(), "delete key " + key.getName()
					+ " success");
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "delete key " + key.getName()
					+ " failed");
			throw new KeyException(e);
		}
	}

	@Override
	public byte[] getRandom(int byteLen) throws DeviceException {
		try {
			checkDeviceOpened();

			byte[] data = new byte[byteLen];
			int rtn = SOF_DeviceLib.SOF_GenRandom(byteLen, data);
			if (rtn != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "获取随机数失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode, this);
			}
			return data;
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "generateRandom failed");
			throw new DeviceException(e);
		}
	}

	@Override
	public byte[] readData(String name) throws DataException, DeviceException,
			LoginException {
		checkDeviceOpened();

		try {
			int[] fileSize = new int[1];
			int[] readRights = new int[1];
			int[] writeRights = new int[1];
			int rtn = app.SOF_GetFileInfo(name, fileSize, readRights,
					writeRights);
			if (rtn != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "获取文件信息失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode, this);
				throw new DataException();
			}
			byte[] output = new byte[fileSize[0]];
			rtn = app.SOF_ReadFile(name, 0, fileSize[0], output);
			if (rtn == 0)
				return output;
			int errCode = SOF_DeviceLib.SOF_GetLastError();
			LogUtil.error(getKeyTag(), "读文件失败，错误码:" + errCode);
			// Reaching this point means the read failed; a DataException follows unless
			// checkMessage throws first.
			ErrorMessage.checkMessage(errCode, this);
			LogUtil.error(getKeyTag(),
					"读文件失败，错误码:" + SOF_DeviceLib.SOF_GetLastError());
			throw new DataException();
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "find data " + name + " failed");
			throw new DataException(e);
		}
	}

	@Override
	public void writeData(String name, byte[] data, boolean needLogin)
			throws DataException, DeviceException, LoginException,
			ConnectionException {
		checkDeviceOpened();

		login();

		deleteData(name);

		int rights;
		// The same value is passed as both read and write rights: 16 when needLogin is set, 255
		// otherwise.
		if (needLogin)
			rights = 16;
		else
			rights = 255;
		try {

			int rtn = app.SOF_CreaterFile(name, data.length, rights, rights);
			if (rtn != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "创建文件失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode, this);
				throw new DataException();
			}

			rtn = app.SOF_WriteFile(name, 0, data, data.length);
			if (rtn != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "写文件失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode, this);
				throw new DataException();
			}

			LogUtil.debug(getKeyTag(), "createObject data success");
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "createObject data failed");
			throw new DataException(e);
		}
	}

	@Override
	public void deleteData(String name) throws DataException, DeviceException,
			LoginException, ConnectionException {
		checkDeviceOpened();

		login();

		try {
			int rtn = app.SOF_DeleteFile(name);
			if (rtn != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "删除文件失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode, this);

				// Error code 0x6a93 is logged but not treated as failure, so the caller continues,
				// unless checkMessage has already thrown.
				if (errCode != 0x6a93)
					throw new DataException();
			}

			LogUtil.debug(getKeyTag(), "createObject data success");
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "createObject data failed");
			throw new DataException(e);
		}
	}

	@Override
	public String[] enumData() throws DataException, DeviceException {
		try {
			checkDeviceOpened();
			List<String> files = new ArrayList<String>();
			int rtn = app.SOF_EnumFiles(files);
			if (rtn != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "枚举文件失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode, this);
				throw new DataException();
			}

			LogUtil.debug(getKeyTag(), "createObject data success");
			return files.toArray(new String[0]);
		} catch (Exception e) {
			LogUtil.error(getKeyTag(), "createObject data failed");
			throw new DataException(e);
		}
	}

	@Override
	public void format(String soPassword, final String label) throws FormatDeviceException, DeviceException
	{
		int rtn = SOF_DeviceLib.SOF_Connect(devName, authCode);
		if (rtn != 0) {
			int errCode = SOF_DeviceLib.SOF_GetLastError();
			FormatDeviceException exception = new FormatDeviceException();
			exception.setDetailMessage("连接设备异常 " + errCode);
			throw exception;
		}

		if (SOF_DeviceLib.SOF_GetDeviceInfo(this.label, serialNumber, version) != 0) {
			int errCode = SOF_DeviceLib.SOF_GetLastError();

			FormatDeviceException exception = new FormatDeviceException();
			exception.setDetailMessage("获取设备信息异常 " + errCode);
			throw exception;
		}

		// The SO PIN and the device auth code are derived from the serial number.
		SHA1Digest sha1 = new SHA1Digest();
		String seriesNum = new String(serialNumber).trim();
		sha1.update(seriesNum.getBytes(), 0, seriesNum.getBytes().length);
		int len = sha1.getDigestSize();
		byte[] hash = new byte[len];
		sha1.doFinal(hash, 0);
		byte[] b64hash = Base64.encode(hash);
		byte[] soPin = new byte[6];
		System.arraycopy(b64hash, b64hash.length - 6, soPin, 0, 6);
		byte[] bAuthCode = new byte[16];
		// The auth code is the first 16 Base64 characters (indexes 0 to 15) of the same digest
		// whose last six give the SO PIN.
		System.arraycopy(b64hash, 0, bAuthCode, 0, 16);
		String strNewSoPin = new String(soPin);
		String strAuthCode = new String(bAuthCode);

		// 设备认证。
		if (SOF_DeviceLib.SOF_DeviceAuth("1234567812345678".getBytes()) != 0) {
			int error = SOF_DeviceLib.SOF_GetLastError();
			LogUtil.info(getKeyTag(), "SOF_DeviceLib_LastError：" + error);
			if (SOF_DeviceLib.SOF_DeviceAuth(bAuthCode) != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();

				FormatDeviceException exception = new FormatDeviceException();
				exception.setDetailMessage("设备认证失败 " + errCode);
				throw exception;
			}
		}

		// 删除应用。
		List<String> apps = new ArrayList<String>();
		// Every existing application is deleted, and the first failed deletion aborts the format,
		// leaving the rest in place.
		if (SOF_DeviceLib.SOF_EnumApplication(apps) != 0) {
			FormatDeviceException ex = new FormatDeviceException();
			ex.setDetailMessage("枚举设备失败");
			throw ex;
		}

		for ( String appName : apps) {
			int res = SOF_DeviceLib.SOF_DeleteApplication(appName);
			if (res != 0) {
				FormatDeviceException ex = new FormatDeviceException();
				ex.setDetailMessage("删除application：" + appName + "失败");
				throw ex;
			}
		}
		// 设置标签
		if (!StringUtils.isEmpty(label) && SOF_DeviceLib.SOF_SetLabel(label.getBytes()) != 0) {
			FormatDeviceException ex = new FormatDeviceException();
			ex.setDetailMessage("设置设备标签失败");
			throw ex;
		}
		// 创建应用。
		if (SOF_DeviceLib.SOF_CreateApplication(this.appName, strNewSoPin, 10,
				"123456", 10, 255) != 0) {
			FormatDeviceException ex = new FormatDeviceException();
			ex.setDetailMessage("创建application失败");
			throw ex;
		}
	}

	@Override
	public Container createContainer(String type) throws ContainerException,
			DeviceException, LoginException {
		checkDeviceOpened();

		login();

		int rtn = app.SOF_CreateContainer(containerName);
		if (rtn != 0) {
			int errCode;
		
			// 28162: the container already exists.
			if (SOF_DeviceLib.SOF_GetLastError() == 28162) {
				// An existing container of that name is deleted so the second create below can
				// start empty.
				if (app.SOF_DeleteContainer(containerName) != 0) {
					errCode = SOF_DeviceLib.SOF_GetLastError();
					LogUtil.error(getKeyTag(), "删除文件失败，错误码:" + errCode);
					ErrorMessage.checkMessage(errCode, this);
					throw new ContainerException();
				}
			}
			else
			{
				// Any other failure reformats the whole device, deleting every application, before
				// retrying the create.
				format("", this.getDeviceInfo().getLabel());
			}
			// The second create must succeed; a failure here throws ContainerException.
			if (app.SOF_CreateContainer(containerName) != 0) {
				errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getKeyTag(), "删除文件失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode, this);
				throw new ContainerException();
			}
		}
		ContainerLmkj c = new ContainerLmkj(this, type, containerName);
		return c;
	}

	@Override
	public void deleteContainer(Container container)
			throws ContainerException, DeviceException, LoginException {
		checkDeviceOpened();

		login();

		int rtn = app.SOF_DeleteContainer(containerName);
		if (rtn != 0) {
			int errCode = SOF_DeviceLib.SOF_GetLastError();
			LogUtil.error(getKeyTag(), "删除文件失败，错误码:" + errCode);
			ErrorMessage.checkMessage(errCode, this);
			throw new ContainerException();
		}
	}
}
