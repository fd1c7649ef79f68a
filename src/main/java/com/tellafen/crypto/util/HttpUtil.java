/*
 * Downloads a URL into a local file in 4096-byte chunks, with an optional progress dialog that
 * opens before the request and always closes at the end.
 */
package com.tellafen.crypto.util;

import com.tellafen.crypto.Progress;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件
 */
public class HttpUtil {
	public static void downloadFile(String url, String file, Progress progress) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (progress != null)
			progress.beginProgress("下载", "正在下载 " + url, conn.getContentLength() > 0 ? conn.getContentLength() : 0);
		try {
			// Any status other than 200 fails with an IOException before the output file is
			// created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
			} finally {
				// The output is closed before the input, and the finally blocks still disconnect
				// and end the progress dialog when copying fails.
				out.close();
				in.close();
			}
		} finally {
			conn.disconnect();
			if (progress != null)
				progress.endProgress();
		}
	}
}
