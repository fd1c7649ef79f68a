/*
 * Keeps side files for one certificate file in a directory at the base path, created by the first
 * write; each data object has one file whose suffix records the login requirement, and
 * ProviderFile deletes the whole directory with its device.
 */
package com.tellafen.crypto.imp.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 软证书的附加存储：与证书文件同名的目录，存放数据对象（name.0.dat 不需登录可读，
 * name.1.dat 需登录）和 PKCS12 设备的对称密钥（name.key）
 */
public class KeyStoreEx {
	private File dir;

	public KeyStoreEx(String basePath) {
		this.dir = new File(basePath);
	}

	private static byte[] read(File f) throws IOException {
		FileInputStream in = new FileInputStream(f);
		try {
			byte[] data = new byte[(int) f.length()];
			int off = 0, len;
			while (off < data.length && (len = in.read(data, off, data.length - off)) > 0)
				off += len;
			return data;
		} finally {
			in.close();
		}
	}

	private void write(String fileName, byte[] data) throws IOException {
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, fileName));
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	public void writeData(String name, boolean needLogin, byte[] data) throws IOException {
		// Deletes the file of the other login kind first, so a name never has both; for example,
		// writing "seal" with needLogin removes seal.0.dat and writes seal.1.dat.
		new File(dir, name + (needLogin ? ".0.dat" : ".1.dat")).delete();
		write(name + (needLogin ? ".1.dat" : ".0.dat"), data);
	}

	public byte[] readData(String name, boolean logined) throws IOException {
		File f = new File(dir, name + ".0.dat");
		// The no-login file wins; the login file is tried only when logined, so without login a
		// name stored as .1.dat reads as FileNotFoundException.
		if (!f.exists() && logined)
			f = new File(dir, name + ".1.dat");
		if (!f.exists())
			throw new FileNotFoundException(name);
		return read(f);
	}

	public String[] enumData(boolean logined) {
		List<String> names = new ArrayList<String>();
		String[] files = dir.list();
		if (files != null) {
			for (String f : files) {
				// Returns full file names with their .0.dat or .1.dat suffix, not the bare names
				// passed to writeData; a missing directory gives an empty array.
				if (f.endsWith(".0.dat") || (logined && f.endsWith(".1.dat")))
					names.add(f);
			}
		}
		return names.toArray(new String[names.size()]);
	}

	public void deleteData(String name) throws IOException {
		// Throws only if neither the .0.dat nor the .1.dat file could be deleted.
		if (!new File(dir, name + ".0.dat").delete() && !new File(dir, name + ".1.dat").delete())
			throw new FileNotFoundException(name);
	}

	public void writeKey(String name, byte[] key) throws IOException {
		write(name + ".key", key);
	}

	public byte[] readKey(String name) throws IOException {
		return read(new File(dir, name + ".key"));
	}

	public void deleteKey(String name) throws IOException {
		if (!new File(dir, name + ".key").delete())
			throw new FileNotFoundException(name);
	}

	public void deleteKeyStoreEx() {
		String[] files = dir.list();
		if (files != null) {
			for (String f : files)
				new File(dir, f).delete();
		}
		dir.delete();
	}
}
