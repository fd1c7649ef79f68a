/*
 * Treats each keystore file in a configured folder as a device, looking under both the app's files
 * directory and the external storage root. listDevices wraps every file whose name ends in a
 * configured suffix in a DeviceFile, the create methods write a new BKS or PKCS12 store (empty or
 * imported from a PFX), and deleteFileDevice removes the file and its side store. setContext must
 * come before listDevices, which resolves the Memory folder through the context.
 */
package com.tellafen.crypto.imp.file;

import android.os.Environment;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ProviderManager.FileDevicePosition;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.imp.ProviderBase;
import com.tellafen.crypto.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 软证书provider：设备是配置的文件夹里的证书文件（BKS或PKCS12）
 */
public class ProviderFile extends ProviderBase {
	private static final String BC = BouncyCastleProvider.PROVIDER_NAME;
	/** BKS文件的存储密码，私钥条目由用户密码保护 */
	private static final String STORE_PASSWORD = "123456";

	// 注册 BouncyCastle 提供者：新建设备时还没有设备类注册过它
	static {
		Security.addProvider(new BouncyCastleProvider());
		com.tellafen.ext.SMServices.install();
	}

	private ProviderConfigFile config;
	/**
	 * Starts as the configured folder; setFileDevicePosition replaces it, and every later list and
	 * create call uses the new value.
	 */
	private String dir;

	public ProviderFile(ProviderConfigFile config) {
		this.config = config;
		this.dir = config.getDir();
	}

	@Override
	public ProviderConfigFile getConfig() {
		return config;
	}

	@Override
	public boolean initialize() {
		setInitialized(true);
		return true;
	}

	@Override
	public void bindDevice(List<String> deviceType, List<String> deviceName) {
	}

	public void setFileDevicePosition(String dir) {
		this.dir = dir;
	}

	private File getDir(FileDevicePosition position) {
		// Memory resolves under the app's files directory and every other position under the
		// external storage root; dir is relative, so dir "certs" gives the certs folder inside the
		// files directory.
		File root = position == FileDevicePosition.Memory ? getContext().getFilesDir()
				: Environment.getExternalStorageDirectory();
		return new File(root, dir);
	}

	@Override
	public List<? extends Device> listDevices() {
		List<DeviceFile> devices = new ArrayList<DeviceFile>();
		for (FileDevicePosition position : FileDevicePosition.values()) {
			File[] files = getDir(position).listFiles();
			if (files == null)
				continue;
			for (File f : files) {
				for (FileTypeConfig ftc : config.getFileTypes()) {
					// A file is added once per matching suffix, so suffixes ".p12" and "2" would
					// list the same file twice; subdirectories are skipped.
					if (f.isFile() && f.getName().endsWith(ftc.getFileSuffix())) {
						devices.add(new DeviceFile(this, f.getPath(), ftc, false));
					}
				}
			}
		}
		LogUtil.debug(config.getName(), "list device count: " + devices.size());
		return devices;
	}

	private File newDeviceFile(String name, FileTypeConfig ftc, FileDevicePosition position)
			throws DeviceException {
		if (ftc == null) {
			DeviceException e = new DeviceException();
			e.setDetailMessage("不支持的文件类型");
			throw e;
		}
		File file = new File(getDir(position), name + ftc.getFileSuffix());
		if (file.exists()) {
			DeviceException e = new DeviceException();
			e.setDetailMessage("设备已存在");
			throw e;
		}
		// Only the parent folder is created here; the file itself appears when store writes the
		// keystore.
		file.getParentFile().mkdirs();
		return file;
	}

	private static void store(KeyStore keyStore, File file, String password) throws Exception {
		OutputStream out = new FileOutputStream(file);
		try {
			keyStore.store(out, password.toCharArray());
		} finally {
			out.close();
		}
	}

	public DeviceFile createFileDevice(String name, FileType fileType, FileDevicePosition position)
			throws DeviceException {
		FileTypeConfig ftc = config.getFileType(fileType);
		File file = newDeviceFile(name, ftc, position);
		try {
			// Any type other than BKS gets a PKCS12 store.
			KeyStore keyStore = KeyStore.getInstance(fileType == FileType.BKS ? "bks" : "PKCS12", BC);
			// load(null, null) initialises an empty store; store would throw KeyStoreException on
			// an unloaded one.
			keyStore.load(null, null);
			store(keyStore, file, STORE_PASSWORD);
		} catch (Exception e) {
			// Removes a partly written file so the name can be created again.
			file.delete();
			throw new DeviceException(e);
		}
		LogUtil.debug(config.getName(), "create file device: " + file.getPath());
		return new DeviceFile(this, file.getPath(), ftc, true);
	}

	/**
	 * 由PKCS12数据创建设备；BKS设备的私钥条目用同一密码保护
	 */
	public DeviceFile createFileDeviceWithPKCS12(String name, FileType fileType, byte[] pfx, String password,
			FileDevicePosition position) throws DeviceException {
		FileTypeConfig ftc = config.getFileType(fileType);
		if (ftc != null) // the device of that name, formatted by the caller (SealManager), is replaced
			new File(getDir(position), name + ftc.getFileSuffix()).delete();
		File file = newDeviceFile(name, ftc, position);
		try {
			KeyStore p12 = KeyStore.getInstance("PKCS12", BC);
			p12.load(new ByteArrayInputStream(pfx), password.toCharArray());
			if (fileType == FileType.PKCS12) {
				store(p12, file, password);
			} else {
				KeyStore bks = KeyStore.getInstance("bks", BC);
				bks.load(null, null);
				Enumeration<String> aliases = p12.aliases();
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					// Only key entries are copied; certificate-only entries in the PFX are
					// dropped, and each key keeps its full chain under its alias.
					if (p12.isKeyEntry(alias)) {
						Key key = p12.getKey(alias, password.toCharArray());
						Certificate[] chain = p12.getCertificateChain(alias);
						bks.setKeyEntry(alias, key, password.toCharArray(), chain);
					}
				}
				// The BKS store itself uses the fixed store password while each key stays under
				// the PFX password.
				store(bks, file, STORE_PASSWORD);
			}
		} catch (Exception e) {
			// Because the earlier delete already removed any device of that name, a failure here
			// leaves no file under it.
			file.delete();
			throw new DeviceException(e);
		}
		LogUtil.debug(config.getName(), "create file device from pkcs12: " + file.getPath());
		return new DeviceFile(this, file.getPath(), ftc, true);
	}

	public void deleteFileDevice(Device device) throws DeviceException {
		if (!(device instanceof DeviceFile) || device.getProvider() != this)
			return;
		DeviceFile deviceFile = (DeviceFile) device;
		deviceFile.close();
		if (!new File(deviceFile.getPath()).delete()) {
			DeviceException e = new DeviceException();
			e.setDetailMessage("删除设备失败");
			throw e;
		}
		// Reached only after the file is gone; a failed delete throws before this, leaving the
		// side store in place.
		deviceFile.getKeyStoreEx().deleteKeyStoreEx();
		LogUtil.debug(config.getName(), "delete file device: " + deviceFile.getPath());
	}
}
