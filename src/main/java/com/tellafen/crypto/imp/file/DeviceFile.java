/*
 * Implements a software crypto device backed by one keystore file (BKS or PKCS12) and a KeyStoreEx
 * side store that holds data objects, raw symmetric keys and an encrypted JSON config. The config
 * holds the admin password, the last accepted user PIN, a formatted flag and a retry counter. The
 * constructor creates the config, login lowers or resets the counter, and password changes and
 * format rewrite it. For BKS the file opens with the fixed store password "123456" and the user
 * password only protects private-key entries. For PKCS12 the user password opens the whole file,
 * so open and login both load it.
 */
package com.tellafen.crypto.imp.file;

import android.content.Context;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.FormatDeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordException;
import com.tellafen.crypto.exception.PasswordWithRetryTimesException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.DeviceBase;
import com.tellafen.crypto.imp.LICENSE;
import com.tellafen.crypto.imp.SymCrypterBase;
import com.tellafen.crypto.util.DES;
import com.tellafen.crypto.util.LogUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.jce.provider.JCEECPublicKey;

/**
 * keyStore is non-null only while the device is open. password and isLogined are set together by a
 * successful login and cleared together by logout.
 */
public class DeviceFile extends DeviceBase {

	/**
	 * Decides every BKS versus PKCS12 branch below: how the file loads, where symmetric keys live
	 * and which password a save uses.
	 */
	private FileTypeConfig fileType;

	private static final String BC = BouncyCastleProvider.PROVIDER_NAME;
	private KeyStore keyStore;

	private String label;
	private String path;
	/**
	 * 当前登录的用户密码
	 */
	private String password;
	/**
	 * Set only by the BKS path of open, from the file's first four bytes; it stays 0 for PKCS12.
	 */
	private int version;
	private boolean isLogined = false;// 用户是否已经登录

	/**
	 * Shared by generateKey and getRandom.
	 */
	private SecureRandom random = new SecureRandom();

	/**
	 * Rooted at the keystore path with its suffix removed, so it sits beside the keystore file.
	 */
	private KeyStoreEx keyStoreEx;

	// 注册 BouncyCastle 提供者
	static {
		// Runs once when the class loads, so the BC provider is registered before open and login
		// call KeyStore.getInstance with it.
		Security.addProvider(new BouncyCastleProvider());
		com.tellafen.ext.SMServices.install();
	}

	/**
	 * 软证书设备
	 */
	public DeviceFile(Provider provider, String path, FileTypeConfig fileType, boolean isNewDevice) {
		super(provider);
		this.path = path;
		this.fileType = fileType;
		// Example: path "/d/alice.bks" with suffix ".bks" gives "alice.bks" after the last
		// separator, then "alice" once the suffix length is cut off.
		this.label = path.substring(path.lastIndexOf(File.separator) + 1);
		this.label = label.substring(0, label.length() - fileType.getFileSuffix().length());

		// Continuing the example, the side store is rooted at "/d/alice".
		keyStoreEx = new KeyStoreEx(path.substring(0, path.lastIndexOf(File.separator) + 1) + label);
		try {
			// Both branches write a config only when checkDeviceFormat returns false; they differ
			// only in the isFormated flag. Every failure is printed and swallowed, so construction
			// never throws.
			if (isNewDevice) {
				if (!checkDeviceFormat()) {
					writeSoConfig("123456", "123456", false, 6);
				}
			} else {
				if (!checkDeviceFormat()) {
					writeSoConfig("123456", "123456", true, 6);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void writeSoConfig(String soPassword, String userpin, boolean isFormated, int retryTimes)
			throws IOException, Exception {
		// A null soPassword or userpin leaves that key out of the JSON, which is why readers test
		// has("userpin"). Each call replaces the whole config, so callers read it first to keep
		// fields they do not change.
		JSONObject data = new JSONObject();
		if (soPassword != null)
			data.put("soPassword", soPassword);
		if (userpin != null)
			data.put("userpin", userpin);
		data.put("isFormated", isFormated);
		data.put("retryTimes", retryTimes);

		// The JSON text is DES-encrypted and stored as entry "soConfig" with needLogin false.
		keyStoreEx.writeData("soConfig", false, DES.encrypt(data.toString()).getBytes());
	}

	public JSONObject readSoConfig() throws JSONException, Exception {
		// Reverses writeSoConfig: bytes to text, decrypt, parse. Throws if the entry is missing or
		// does not decrypt to JSON.
		String json = new String(keyStoreEx.readData("soConfig", true));
		JSONObject data = new JSONObject(DES.decrypt(json));
		return data;
	}

	public boolean checkDeviceFormat() {
		try {
			// Lists entries without login. Returns true only when the soConfig entry is listed and
			// its isFormated flag is true; an empty list, a false flag or any exception gives
			// false.
			String[] data = keyStoreEx.enumData(false);
			if (data.length == 0)
				return false;

			for (int i = 0; i < data.length; i++) {
				// Matches the exact name the side store lists for the config entry.
				if (data[i].equals("soConfig.0.dat")) {
					JSONObject object = readSoConfig();
					if (object.has("isFormated") && object.getBoolean("isFormated"))
						return true;
				}
			}

			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	KeyStore getKeyStore() {
		return this.keyStore;
	}

	String getPath() {
		return this.path;
	}

	/**
	 * Rewrites the whole keystore file at path. BKS callers pass the fixed "123456"; PKCS12
	 * callers pass the user password, because that password opens the file.
	 */
	private void storeKeyStore(char[] storePassword) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(path));
		try {
			keyStore.store(out, storePassword);
		} finally {
			out.close();
		}
	}

	public KeyStoreEx getKeyStoreEx() {
		return keyStoreEx;
	}

	@Override
	public Device.DeviceInfo getDeviceInfo() {
		Device.DeviceInfo info = new Device.DeviceInfo();
		info.setLabel(label);
		info.setManufacturerID("tellafen");
		// setPassword enforces these bounds: 4 to 32 characters.
		info.setMinPinLen(4L);
		info.setMaxPinLen(32L);
		info.setDeviceName(getProvider().getConfig().getDeviceName());
		info.setType("file");

		// format reads this subtype back to recreate a device of the same type.
		if (fileType.getType() == FileType.BKS)
			info.setSubType("BKS");
		else if (fileType.getType() == FileType.PKCS12) {
			info.setSubType("PKCS12");
		}
		return info;
	}

	@Override
	public boolean isOpened() {
		return this.keyStore != null;
	}

	/**
	 * Any other type gives an empty name, so KeyStore.getInstance throws and open or login reports
	 * failure.
	 */
	private String getKeyStoreTypeName() {
		if (fileType.getType() == FileType.BKS) {
			return "bks";
		} else if (fileType.getType() == FileType.PKCS12) {
			return "PKCS12";
		}

		return "";

	}

	private String getKeyStoreTag() {
		return this.getName() + ":" + label;
	}

	@Override
	public int getKeystoreVersion() {
		return this.version;
	}
	
	@Override
	public void open() throws DeviceOpenException {
		 
		InputStream inputStream = null;
		try {
			// For BKS this stream is used only to read the version int.
			inputStream = new FileInputStream(new File(path));
			if (fileType.getType() == FileType.PKCS12) {
				// A PKCS12 file cannot load without the user password, so open hands over to
				// login.
				login();
			} else {
				String keyStorePassword = "123456";
				keyStore = KeyStore.getInstance(getKeyStoreTypeName(), BC);
				DataInputStream dIn = new DataInputStream(inputStream);
				// Reads the first four bytes as a big-endian int.
				version = dIn.readInt();
				inputStream.close();
				dIn.close();
				// A new stream is needed because the first one has already consumed four bytes,
				// and load must read the file from its start.
				InputStream loadStream = new FileInputStream(new File(path));
				try {
					keyStore.load(loadStream, keyStorePassword.toCharArray());
				} finally {
					loadStream.close();
				}

				LogUtil.debug(getKeyStoreTag(), "open keystore success: " + path);
			}
		} catch (Exception ex) {
			LogUtil.error(getKeyStoreTag(), "open keystore failed: " + path, ex);
			// On any failure the device is left closed (keyStore null).
			keyStore = null;
			throw new DeviceOpenException();

		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
					LogUtil.error(getKeyStoreTag(), "close keystore stream failed： " + path, e);
				}
		}

	
	}

	@Override
	public void close() {
		// Logs out first so the password is not kept after close.
		if (isLogined()) {
			logout();
		}

		this.keyStore = null;
		LogUtil.debug(getKeyStoreTag(), "close keystore success");
	}

	/**
	 * Linear search on the subject DN string; returns null when no container matches.
	 */
	private ContainerFile getContainer(List<ContainerFile> containers, String subjectName) {
		for (ContainerFile cf : containers) {
			if (cf.getContainerSubjectName().equals(subjectName))
				return cf;
		}
		return null;
	}

	/**
	 * Groups keystore entries into containers, one per certificate subject, with a sign slot and a
	 * crypt slot.
	 */
	private void putCert(List<ContainerFile> containers, X509Certificate cert, String alias) {
		if (cert == null)
			return;

		boolean[] usage = cert.getKeyUsage();

		// A certificate without a KeyUsage extension is skipped entirely.
		if (usage == null)
			return;

		String containerType = "RSA";
		PublicKey pk = cert.getPublicKey();
		// Only this EC public key class gives SM2; every other key type is labelled RSA.
		if (pk instanceof JCEECPublicKey)
			containerType = "SM2";

		ContainerFile cf = getContainer(containers, cert.getSubjectDN().toString());
		if (cf == null) {
			cf = new ContainerFile(this, containerType);
			LogUtil.debug(getKeyStoreTag(), "build a container");
			// KeyUsage bit 0 is digitalSignature and bit 3 is dataEncipherment. Sign wins when
			// both are set. When neither is set, the new container is dropped without being added.
			if (usage[0]) {
				cf.setSignAlias(alias);
				cf.setSignCert(cert);
				containers.add(cf);
				LogUtil.debug(getKeyStoreTag(), "add a sign cert to container " + cert.getSubjectDN().toString());
			} else if (usage[3]) {
				cf.setCryptAlias(alias);
				cf.setCryptCert(cert);
				containers.add(cf);
				LogUtil.debug(getKeyStoreTag(), "add a crypt cert to container " + cert.getSubjectDN().toString());
			}
		} else {
			// For a subject already seen, a later certificate overwrites that container's sign or
			// crypt slot.
			if (usage[0]) {
				cf.setSignAlias(alias);
				cf.setSignCert(cert);
				LogUtil.debug(getKeyStoreTag(), "add a sign cert to container " + cert.getSubjectDN().toString());
			} else if (usage[3]) {
				cf.setCryptAlias(alias);
				cf.setCryptCert(cert);
				LogUtil.debug(getKeyStoreTag(), "add a crypt cert to container " + cert.getSubjectDN().toString());
			}
		}
	}
	
	@Override
	public void login(String password) throws LoginException {
		// Already logged in returns at once without checking the password given.
		if (isLogined())
			return;
		 
		
		// Falls back to 6 when the config cannot be read. A stored 0 means locked and is refused
		// before any password check.
		int retry = 6;
		try {
			retry = readSoConfig().getInt("retryTimes");
		} catch (JSONException e2) {
			e2.printStackTrace();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		if (retry == 0) {
			LoginException ex = new LoginException();
			ex.setDetailMessage("设备已锁定！");
			throw ex;
		}

		// PKCS12 verifies the password by loading the file with it. Any failure throws
		// PasswordException, and this path leaves the retry counter unchanged.
		if (fileType.getType() == FileType.PKCS12) {
			InputStream stream = null;
			try {
				stream = new FileInputStream(new File(path));
				this.keyStore = KeyStore.getInstance(getKeyStoreTypeName(), BC);
				this.keyStore.load(stream, password.toCharArray());

				LogUtil.debug(getKeyStoreTag(), "open keystore success: " + path);
			} catch (Exception ex) {
				LogUtil.error(getKeyStoreTag(), "open keystore failed: " + path, ex);
				this.keyStore = null;
				throw new PasswordException();
			} finally {
				if (stream != null)
					try {
						stream.close();
					} catch (IOException e) {
						LogUtil.error(getKeyStoreTag(), "close keystore stream failed： " + path, e);
					}
			}
		} else {
			// The BKS path opens the device first if needed, so the aliases below can be read.
			if (!isOpened())
				try {
					open();
				} catch (Exception e) {
					throw new LoginException(e);
				}

			try {
				Enumeration<String> enumeration = keyStore.aliases();
				// An empty BKS keystore has no key to test, so the password is compared with
				// "123456" instead.
				if (enumeration.hasMoreElements()) {
					while (enumeration.hasMoreElements()) {
						String element = enumeration.nextElement();
						// Each private key entry that has a certificate is fetched with the
						// candidate password. KeyStore.getEntry throws when the password cannot
						// recover the key, and that lands in the catch below.
						if (keyStore.isKeyEntry(element)) {
							X509Certificate cert = (X509Certificate) keyStore.getCertificate(element);
							if (cert != null) {
								// 用密码读取私钥条目以验证密码
								keyStore.getEntry(element, new KeyStore.PasswordProtection(password.toCharArray()));
							}
						}

					}
				} else {
					if (!password.equals("123456")) {
						LogUtil.error(getKeyStoreTag(), "login failed");
						throw new PasswordException();
					}
				}
			} catch (Exception e) {
				LogUtil.error(getKeyStoreTag(), "login failed ", e);
				JSONObject data = new JSONObject();
				// Uses the stored counter when it can be read, otherwise the value read earlier.
				// Example: stored 3 becomes 2, is written back, and
				// PasswordWithRetryTimesException(2) is thrown. Stored 1 becomes 0, the device is
				// reported locked, and later logins stop at the zero check.
				int retryTimes = retry - 1;
				try {
					data = readSoConfig();
					retryTimes = data.getInt("retryTimes");
					retryTimes--;

					writeSoConfig(data.getString("soPassword"), data.has("userpin") ? data.getString("userpin") : null,
							data.getBoolean("isFormated"), retryTimes);
				} catch (JSONException e1) {
					e1.printStackTrace();
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				if (retryTimes > 0) {
					throw new PasswordWithRetryTimesException(retryTimes);
				} else {
					LoginException ex = new LoginException();
					ex.setDetailMessage("设备已锁定!");
					throw ex;
				}
			}
		}

		// On success the counter is reset to 6 and this password is saved as userpin; initPassword
		// later relies on that saved userpin.
		this.password = password;
		this.isLogined = true;
		JSONObject data = new JSONObject();
		try {
			data = readSoConfig();
			writeSoConfig(data.getString("soPassword"), this.password, data.getBoolean("isFormated"), 6);

		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		LogUtil.debug(getKeyStoreTag(), "login success");
	}

	@Override
	public void setPassword(String oldPassword, String newPassword) throws SetPasswordException, DeviceException {
		// Forces a fresh login with the old password, which verifies it and may use up a retry.
		// The handlers turn each login failure into SetPasswordException.
		try {
			if (isLogined())
				logout();

			login(oldPassword);
		} catch (PasswordWithRetryTimesException e) {
			SetPasswordException ex = new SetPasswordException(e);
			ex.setDetailMessage(e.getMessageAndDetail());
			throw ex;
		} catch (PasswordException e) {
			SetPasswordException ex = new SetPasswordException(e);
			ex.setDetailMessage("旧密码不正确");
			throw ex;
		} catch (LoginException e) {
			SetPasswordException ex = new SetPasswordException();
			ex.setDetailMessage(e.getDetailMessage());
			throw ex;
		}

		Device.DeviceInfo info = this.getDeviceInfo();
		// Example: "abc" has length 3, which is below 4, so it is rejected while the session stays
		// logged in.
		if (newPassword.length() < info.getMinPinLen() || newPassword.length() > info.getMaxPinLen()) {
			LogUtil.error(getKeyStoreTag(), "set password failed: 密码长度不合法");
			SetPasswordException e = new SetPasswordException();
			e.setDetailMessage("密码长度不合法");
			throw e;
		}

		if (fileType.getType() != FileType.PKCS12) {
			try {

				// Re-wraps every private key entry, unwrapping with the password stored by the
				// login above and protecting it with the new one.
				Enumeration<String> enumeration = keyStore.aliases();
				while (enumeration.hasMoreElements()) {
					String element = enumeration.nextElement();
					if (keyStore.isKeyEntry(element)) {
						X509Certificate cert = (X509Certificate) keyStore.getCertificate(element);
						if (cert != null) {
							KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(element,
									new KeyStore.PasswordProtection(password.toCharArray()));
							keyStore.setEntry(element, keyEntry,
									new KeyStore.PasswordProtection(newPassword.toCharArray()));
						}
					}

				}

				// The BKS file itself stays under the fixed password; only the entry protection
				// changes. Then userpin is updated and the counter reset.
				storeKeyStore("123456".toCharArray());
				this.password = newPassword;

				JSONObject data = new JSONObject();
				int retryTimes = 6;
				try {
					data = readSoConfig();
					writeSoConfig(data.getString("soPassword"), this.password, data.getBoolean("isFormated"),
							retryTimes);
				} catch (JSONException e1) {
					e1.printStackTrace();
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				LogUtil.debug(getKeyStoreTag(), "set password success");
				// Success ends with logout, so the caller must log in again with the new password.
				logout();
				return;
			} catch (Exception ex) {
				LogUtil.error(getKeyStoreTag(), "set password failed", ex);
				logout();
				SetPasswordException e = new SetPasswordException(ex);
				e.setDetailMessage("旧密码不正确");
				throw e;
			}
		} else {
			try {
				// PKCS12 re-saves the whole file under the new password, and that file password is
				// what login checks.
				storeKeyStore(newPassword.toCharArray());
				this.password = newPassword;
				LogUtil.debug(getKeyStoreTag(), "set password success");
				logout();
			} catch (Exception ex) {
				LogUtil.error(getKeyStoreTag(), "set password failed", ex);
				logout();
				throw new SetPasswordException(ex);
			}
		}
	}

	@Override
	public void initPassword(String soPassword, String initUserPassword) throws SetPasswordException, DeviceException {
		// Admin reset of the user password: the admin password must match the config, and the
		// stored userpin is used in place of the old password.
		try {
			JSONObject data = readSoConfig();
			String sopass = data.getString("soPassword");
			if (!soPassword.equals(sopass)) {
				SetPasswordException ex = new SetPasswordException();
				ex.setDetailMessage("管理员密码不正确");
				throw ex;
			}

			// A config without userpin, as written by format, cannot be reset here until some
			// login has stored one.
			if (!data.has("userpin")) {
				SetPasswordException ex = new SetPasswordException();
				ex.setDetailMessage("格式化异常，密码验证异常");
				throw ex;
			}

			// Uses keyStore without opening it, so the device must already be open for the BKS
			// path.
			if (fileType.getType() != FileType.PKCS12) {
				try {

					Enumeration<String> enumeration = keyStore.aliases();
					while (enumeration.hasMoreElements()) {
						String element = enumeration.nextElement();
						if (keyStore.isKeyEntry(element)) {
							X509Certificate cert = (X509Certificate) keyStore.getCertificate(element);
							if (cert != null) {
								// Each private key is unwrapped with the stored userpin and
								// rewrapped with initUserPassword.
								KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(
										element,
										new KeyStore.PasswordProtection(data.getString("userpin").toCharArray()));
								keyStore.setEntry(element, keyEntry,
										new KeyStore.PasswordProtection(initUserPassword.toCharArray()));
							}
						}

					}

					storeKeyStore("123456".toCharArray());
					this.password = initUserPassword;

					data = new JSONObject();
					int retryTimes = 6;
					try {
						data = readSoConfig();
						writeSoConfig(data.getString("soPassword"), this.password, data.getBoolean("isFormated"),
								retryTimes);
					} catch (JSONException e1) {
						e1.printStackTrace();
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					LogUtil.debug(getKeyStoreTag(), "set password success");
					logout();
					return;
				} catch (Exception ex) {
					LogUtil.error(getKeyStoreTag(), "set password failed", ex);
					logout();
					SetPasswordException e = new SetPasswordException(ex);
					e.setDetailMessage("旧密码不正确");
					throw e;
				}
			} else {
				try {
					// For PKCS12 this saves the keystore already loaded in memory under the new
					// password.
					storeKeyStore(initUserPassword.toCharArray());
					this.password = initUserPassword;
					LogUtil.debug(getKeyStoreTag(), "set password success");
					logout();
				} catch (Exception ex) {
					LogUtil.error(getKeyStoreTag(), "set password failed", ex);
					logout();
					throw new SetPasswordException(ex);
				}
			}

		} catch (SetPasswordException e1) {
			throw e1;
		} catch (JSONException e1) {
			e1.printStackTrace();
			throw new SetPasswordException(e1);
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new SetPasswordException(e1);
		}

	}

	@Override
	public boolean isLogined() {
		return this.isLogined;
	}

	@Override
	public void logout() {
		// Clears the credentials but leaves keyStore loaded, so the device stays open.
		this.isLogined = false;
		this.password = null;
		LogUtil.debug(getKeyStoreTag(), "logout device");
	}

	String getPassword() {
		return this.password;
	}

	@Override
	public List<? extends Container> listContainer() throws DeviceException {
		this.checkDeviceOpened();

		List<ContainerFile> containers = new ArrayList<ContainerFile>();
		try {
			// Containers are rebuilt from the keystore on each call, so they reflect the latest
			// saved or loaded entries.
			Enumeration<String> enumeration = keyStore.aliases();
			while (enumeration.hasMoreElements()) {
				String element = enumeration.nextElement();
				if (keyStore.isKeyEntry(element)) {
					X509Certificate cert = (X509Certificate) keyStore.getCertificate(element);
					if (cert != null) {
						putCert(containers, cert, element);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.error(getKeyStoreTag(), "list container error", e);
		}

		LogUtil.debug(getKeyStoreTag(), "list container count: " + containers.size());
		return containers;
	}

	@Override
	public String[] supportSymCryptAlgs() {
		return new String[] { "DES/ECB/NoPadding", "DES/CBC/NoPadding", "DES/CBC/PKCS5Padding",
				"DESede/ECB/NoPadding", "DESede/CBC/NoPadding", "DESede/CBC/PKCS5Padding",
				"AES/ECB/NoPadding", "AES/CBC/NoPadding", "AES/CBC/PKCS5Padding", };
	}

	@Override
	public SymCrypter createSymCrypter(String alg, boolean encrypt, SKey key, byte[] iv)
			throws SymCryptException, DeviceException {
		// A license result of 0 refuses the request before any cipher is made.
		LICENSE.CheckLicenseResult result = LICENSE.getInstance().checkLicense();
		if (result.getResult() == 0) {
			DeviceException de = new DeviceException();
			de.setDetailMessage(result.getMessage());
			throw de;
		}

		try {
			Cipher cipher = Cipher.getInstance(alg);

			IvParameterSpec ivspec = null;
			// An IV is passed only when SymCrypterBase reports the algorithm needs one; otherwise
			// init receives null.
			if (SymCrypterBase.isNeedIv(alg)) {
				ivspec = new IvParameterSpec(iv);
			}

			if (encrypt)
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getKey(), alg), ivspec);
			else
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getKey(), alg), ivspec);

			return new SymCrypterFile(cipher, alg);
		} catch (Exception e) {
			LogUtil.error(getKeyStoreTag(), "create symCrypter failed", e);
			throw new SymCryptException(e);
		}
	}

	private int getKeyLength(String alg) throws NoSuchAlgorithmException {
		// DESede must be tested before DES, since "DESede..." also starts with "DES". Example:
		// "DESede/CBC/PKCS5Padding" gives 24 bytes, "DES/ECB/NoPadding" gives 8 and
		// "AES/CBC/NoPadding" gives 16.
		if (alg.startsWith("DESede"))
			return 24;
		else if (alg.startsWith("DES"))
			return 8;
		else if (alg.startsWith("AES"))
			return 16;
		else
			throw new NoSuchAlgorithmException("算法" + alg + "不支持");
	}

	@Override
	public SKey generateKey(String name, String alg) throws DeviceException, KeyException {
		this.checkDeviceOpened();

		try {
			byte[] key = new byte[getKeyLength(alg)];
			random.nextBytes(key);
			// PKCS12 keeps raw key bytes in the side store. BKS stores a SecretKeyEntry under the
			// fixed password and then rewrites the file. Both paths return the same bytes in the
			// SKey.
			if (fileType.getType() == FileType.PKCS12) {
				keyStoreEx.writeKey(name, key);
			} else {
				SecretKey skey = new SecretKeySpec(key, alg);
				KeyStore.SecretKeyEntry skEntry = new KeyStore.SecretKeyEntry(skey);
				keyStore.setEntry(name, skEntry, new KeyStore.PasswordProtection("123456".toCharArray()));
				storeKeyStore("123456".toCharArray());
			}
			LogUtil.debug(getKeyStoreTag(), "skey create success(" + name + ")");
			return new SKey(name, key);
		} catch (Exception e) {
			LogUtil.error(getKeyStoreTag(), "skey create failed:" + name, e);
			throw new KeyException(e);
		}
	}

	@Override
	public SKey importKey(String name, String alg, byte[] key) throws DeviceException, KeyException {
		this.checkDeviceOpened();

		try {
			if (fileType.getType() == FileType.PKCS12) {
				keyStoreEx.writeKey(name, key);
			} else {
				SecretKey skey = new SecretKeySpec(key, alg);
				KeyStore.SecretKeyEntry skEntry = new KeyStore.SecretKeyEntry(skey);
				keyStore.setEntry(name, skEntry, new KeyStore.PasswordProtection("123456".toCharArray()));
				storeKeyStore("123456".toCharArray());
			}
			LogUtil.debug(getKeyStoreTag(), "skey create success(" + name + ")");
			return new SKey(name, key);
		} catch (Exception e) {
			LogUtil.error(getKeyStoreTag(), "skey create failed:" + name, e);
			throw new KeyException(e);
		}
	}

	@Override
	public SKey getKey(String name) throws DeviceException, KeyException {
		this.checkDeviceOpened();

		try {
			if (fileType.getType() == FileType.PKCS12) {
				// Reads from the same store generateKey and importKey wrote to for this file type.
				return new SKey(name, keyStoreEx.readKey(name));
			} else {
				KeyStore.SecretKeyEntry key = (KeyStore.SecretKeyEntry) keyStore.getEntry(name,
						new KeyStore.PasswordProtection("123456".toCharArray()));
				// A missing alias gives a null entry, reported as a KeyException.
				if (key == null) {
					KeyException e = new KeyException();
					e.setDetailMessage("密钥不存在");
					throw e;
				}
				return new SKey(name, key.getSecretKey().getEncoded());
			}
		} catch (Exception e) {
			LogUtil.error(getKeyStoreTag(), "get skey failed", e);
			throw new KeyException(e);
		}
	}

	@Override
	public void deleteKey(SKey key) throws DeviceException, KeyException {
		this.checkDeviceOpened();

		try {
			if (fileType.getType() == FileType.PKCS12) {
				keyStoreEx.deleteKey(key.getName());
			} else {
				// The BKS delete only lasts once the file is rewritten on the next line.
				keyStore.deleteEntry(key.getName());
				storeKeyStore("123456".toCharArray());
			}
			LogUtil.debug(getKeyStoreTag(), "delete skey success:" + key.getName());
		} catch (Exception e) {
			LogUtil.error(getKeyStoreTag(), "delete skey failed:" + key.getName(), e);
			throw new KeyException(e);
		}
	}

	@Override
	public byte[] getRandom(int byteLen) throws DeviceException {
		checkDeviceOpened();

		// A negative length makes the array allocation throw before any random bytes are produced.
		byte[] ret = new byte[byteLen];
		random.nextBytes(ret);
		LogUtil.debug(getKeyStoreTag(), "generate random success,length:" + byteLen);
		return ret;
	}

	@Override
	public byte[] readData(String name) throws DataException, DeviceException, LoginException {
		this.checkDeviceOpened();
		try {
			// The login state is passed on, so what can be read depends on whether the user is
			// logged in.
			byte[] d = this.keyStoreEx.readData(name, isLogined());
			LogUtil.debug(getKeyStoreTag(), "read data " + name);
			return d;
		} catch (Exception e) {
			LogUtil.error(getKeyStoreTag(), "read data failed " + name);
			throw new DataException(e);
		}
	}

	@Override
	public void writeData(String name, byte[] data, boolean needLogin)
			throws DataException, DeviceException, LoginException {
		this.checkDeviceOpened();
		// login() is called before writing; needLogin is passed to the side store as the entry's
		// flag.
		login();

		try {
			this.keyStoreEx.writeData(name, needLogin, data);
			LogUtil.debug(getKeyStoreTag(), "write data " + name);
		} catch (Exception e) {
			LogUtil.error(getKeyStoreTag(), "write data failed " + name);
			throw new DataException(e);
		}
	}

	@Override
	public void deleteData(String name) throws DataException, DeviceException, LoginException {
		this.checkDeviceOpened();
		login();

		try {
			this.keyStoreEx.deleteData(name);
			LogUtil.debug(getKeyStoreTag(), "delete data " + name);
		} catch (Exception e) {
			LogUtil.error(getKeyStoreTag(), "delete data failed " + name);
			throw new DataException(e);
		}
	}

	@Override
	public String[] enumData() throws DataException, DeviceException {
		this.checkDeviceOpened();

		try {
			String[] d = this.keyStoreEx.enumData(isLogined());

			// The comma-joined list is built only when that log level is on, so nothing is
			// concatenated otherwise.
			if (LogUtil.checkLevel(1)) {
				String str = "";
				for (String s : d) {
					str += s + ",";
				}
				LogUtil.debug(getKeyStoreTag(), "enum data: " + str);
			}

			return d;
		} catch (Exception e) {
			LogUtil.error(getKeyStoreTag(), "enum data failed");
			throw new DataException(e);
		}
	}

	@Override
	public void format(String soPassword, String label) throws FormatDeviceException, DeviceException {
		try {

			// An unformatted device is wiped without an admin check. A formatted one first needs
			// the admin password to match the config.
			if (!checkDeviceFormat()) {
				// The subtype is read before the files are deleted, because the new device must
				// keep the same type.
				ProviderFile providerFile = (ProviderFile) getProvider();
				String deviceSubType = getDeviceInfo().getSubType();
				File f = new File(this.path);
				f.delete();

				keyStoreEx.deleteKeyStoreEx();

				Context context = providerFile.getContext();
				// A path containing the app package name is treated as internal memory, any other
				// as SD card. The new device object replaces this one, and this object still
				// points at the deleted file.
				DeviceFile device = providerFile.createFileDevice(label,
						deviceSubType.equals("PKCS12") ? FileType.PKCS12 : FileType.BKS,
						this.path.contains(context.getPackageName()) ? ProviderManager.FileDevicePosition.Memory
								: ProviderManager.FileDevicePosition.SDCard);

				// The new config holds the admin password, no userpin, a formatted flag of true
				// and 6 retries.
				device.writeSoConfig(soPassword, null, true, 6);
			} else {
				String sopass = readSoConfig().getString("soPassword");
				if (!soPassword.equals(sopass)) {
					FormatDeviceException ex = new FormatDeviceException();
					ex.setDetailMessage("管理员密码错误");
					throw ex;
				}

				ProviderFile providerFile = (ProviderFile) getProvider();
				String deviceSubType = getDeviceInfo().getSubType();
				File f = new File(this.path);
				f.delete();

				keyStoreEx.deleteKeyStoreEx();

				Context context = providerFile.getContext();
				DeviceFile device = providerFile.createFileDevice(label,
						deviceSubType.equals("PKCS12") ? FileType.PKCS12 : FileType.BKS,
						this.path.contains(context.getPackageName()) ? ProviderManager.FileDevicePosition.Memory
								: ProviderManager.FileDevicePosition.SDCard);

				device.writeSoConfig(soPassword, null, true, 6);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new FormatDeviceException(e);
		}

	}

	@Override
	public Container createContainer(String type) throws ContainerException, DeviceException, LoginException {
		checkDeviceOpened();

		login();
		// Creates only an in-memory container; nothing is written to the keystore here.
		return new ContainerFile(this, type);
	}

	@Override
	public void deleteContainer(Container container) throws ContainerException, DeviceException, LoginException {
		// The cast requires a ContainerFile.
		ContainerFile containerFile = (ContainerFile) container;
		checkDeviceOpened();
		login();

		// Each alias that is set is removed, then the file is rewritten under the fixed password.
		try {
			if (containerFile.getSignAlias() != null)
				keyStore.deleteEntry(containerFile.getSignAlias());
			if (containerFile.getCryptAlias() != null)
				keyStore.deleteEntry(containerFile.getCryptAlias());
			storeKeyStore("123456".toCharArray());
		} catch (Exception e) {
			LogUtil.error(getKeyStoreTag(), "delete container failed");
			throw new ContainerException(e);
		}
	}
}
