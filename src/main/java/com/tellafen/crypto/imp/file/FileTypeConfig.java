/*
 * Immutable pair of a FileType and its suffix; ProviderFile matches listed file names against the
 * suffix and appends it when naming new device files.
 */
package com.tellafen.crypto.imp.file;

import com.tellafen.crypto.FileType;

/**
 * 一种软证书文件类型及其文件后缀（含"."）
 */
public class FileTypeConfig {
	private FileType type;
	private String fileSuffix;

	public FileTypeConfig(FileType type, String fileSuffix) {
		this.type = type;
		this.fileSuffix = fileSuffix;
	}

	public FileType getType() {
		return type;
	}

	public String getFileSuffix() {
		return fileSuffix;
	}
}
