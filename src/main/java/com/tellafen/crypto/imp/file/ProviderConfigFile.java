/*
 * Parses a file provider element into name, device name, version, folder and an ordered list of
 * file types, and answers which suffix a FileType uses. ProviderFile reads the folder once at
 * construction and scans it with every configured suffix.
 */
package com.tellafen.crypto.imp.file;

import android.content.Context;

import com.tellafen.crypto.FileType;
import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * 软证书provider的配置：
 * &lt;provider type="file" name=".." deviceName=".." version="M.m" dir="文件夹"&gt;
 * &lt;fileType type="BKS|PKCS12" suffix=".bks"/&gt;...&lt;/provider&gt;
 * 文件夹在应用内存（files目录）或SD卡根目录下。
 */
public class ProviderConfigFile extends ProviderConfig {
	private List<FileTypeConfig> fileTypes;
	private String dir;

	public ProviderConfigFile(String name, String deviceName, Version version, List<FileTypeConfig> fileTypes,
			String dir) {
		super(name, deviceName, version);
		this.fileTypes = fileTypes;
		this.dir = dir;
	}

	public static ProviderConfigFile create(Element element, Context context) throws CryptoConfigException {
		List<FileTypeConfig> fileTypes = new ArrayList<FileTypeConfig>();
		for (Element e : ConfigUtil.childElements(element)) {
			// Only fileType children count; others are ignored and document order is kept.
			if (e.getTagName().equals("fileType")) {
				String suffix = ConfigUtil.getAttribute(e, "suffix");
				if (suffix == null) {
					CryptoConfigException ex = new CryptoConfigException();
					ex.setDetailMessage("miss suffix attribute");
					throw ex;
				}
				// A missing type attribute makes FileType.valueOf(null) throw NullPointerException
				// and an unknown name IllegalArgumentException, neither wrapped in
				// CryptoConfigException.
				fileTypes.add(new FileTypeConfig(FileType.valueOf(ConfigUtil.getAttribute(e, "type")), suffix));
			}
		}
		return new ProviderConfigFile(ConfigUtil.getAttribute(element, "name"),
				ConfigUtil.getAttribute(element, "deviceName"),
				Version.parse(ConfigUtil.getAttribute(element, "version")), fileTypes,
				ConfigUtil.getAttribute(element, "dir"));
	}

	public List<FileTypeConfig> getFileTypes() {
		return fileTypes;
	}

	public FileTypeConfig getFileType(FileType type) {
		for (FileTypeConfig ftc : fileTypes) {
			// First entry with that type wins; null when the type is not configured, which
			// ProviderFile reports as an unsupported file type.
			if (ftc.getType() == type)
				return ftc;
		}
		return null;
	}

	public String getDir() {
		return dir;
	}
}
