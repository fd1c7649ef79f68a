/*
 * Reads a whole file into memory and returns it as one-line Base64, with no line breaks.
 */
package com.pelverix.pdf.reader.util;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 工具方法
 */
public class BaseUtils {

	/** 文件内容的Base64编码 */
	public static String encodeBase64File(String path) throws IOException {
		return Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP);
	}
}
