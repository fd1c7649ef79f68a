/*
 * Builds an RFC 3161 time-stamp request from a caller-supplied digest, posts it over HTTP to a
 * time-stamp server and returns the server's raw response. getTSResponseByte does all request
 * building and network work, and getTSResponseBase64 only Base64-encodes its result. URL and I/O
 * errors are printed and become a null return rather than a thrown exception, so callers must
 * check for null.
 */
package com.quasadex.tsp;

import com.quasadex.seseal.DigestAlgorithmUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org3.bouncycastle.tsp.TimeStampRequest;
import org3.bouncycastle.tsp.TimeStampRequestGenerator;
import org3.bouncycastle.util.encoders.Base64;

/**
 * <p>
 * 此类提供对rfc3161标准规定的时间戳协议的处理，包括发送同步时间戳请求 并以二进制、base64格式获取时间戳响应
 * </p>
 * 
 */
public class TSGenerator {

	/**
	 * 以二进制格式获取时间戳应答。根据提供的请求信息以二进制格式获取时间戳应答。 在生成时间戳请求时，如果需要指定response是否包括TSA证书信息， 可通过设置参数isContentCert为true指定
	 * 
	 * @param urlStr
	 *            时间戳发送地址
	 * @param digest
	 *            杂凑值或数据
	 * @param digestAlgorithm
	 *            生成时间戳杂凑所使用的杂凑算法，如SHA1,SHA256,SM3等
	 * @param isContentCert
	 *            是否需要证书
	 * @return 返回二进制格式时间戳应答，请求失败时返回null
	 */
	public static byte[] getTSResponseByte(String urlStr, byte[] digest, String digestAlgorithm, boolean isContentCert) {
		// 构建时间戳请求
		TimeStampRequestGenerator tspg = new TimeStampRequestGenerator();
		// When true, the server is asked to embed its signing certificate in the token, which
		// TSParse.getCert later looks for. When false it may be left out, and getCert then returns
		// null.
		tspg.setCertReq(isContentCert);
		// The digest bytes go into the message imprint unchanged, with no hashing here; TSVerifier
		// later hashes its own digest argument and compares the result with this imprint.
		TimeStampRequest tsr = tspg.generate(DigestAlgorithmUtil.getAlgorithmIdentifier(digestAlgorithm), digest);

		// 发送时间戳请求
		HttpURLConnection httpUrlConnection = null;
		OutputStream outStrm = null;
		byte[] imgdata = null;
		try {
			URL url = new URL(urlStr);
			URLConnection rulConnection = url.openConnection();
			httpUrlConnection = (HttpURLConnection) rulConnection;
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setUseCaches(false);
			// Both limits are 10 seconds; a timeout raises an IOException that is caught below, so
			// the method returns null.
			httpUrlConnection.setConnectTimeout(10000);
			httpUrlConnection.setReadTimeout(10000);
			httpUrlConnection.addRequestProperty("content-type", "application/timestamp-query");
			httpUrlConnection.setRequestMethod("POST");
			httpUrlConnection.connect();

			outStrm = httpUrlConnection.getOutputStream();
			outStrm.write(tsr.getEncoded());
			outStrm.flush();
			outStrm.close();

			// 获取时间戳响应
			InputStream inStrm = httpUrlConnection.getInputStream();
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			int ch;
			// Copies the response one byte at a time until end of stream, so the whole body is
			// held in memory before it is returned.
			while ((ch = inStrm.read()) != -1) {
				bytestream.write(ch);
			}
			imgdata = bytestream.toByteArray();
			bytestream.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != outStrm) {
				try {
					outStrm.flush();
					outStrm.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Runs on success and failure alike, so the connection is released on every path.
			if (null != httpUrlConnection)
				httpUrlConnection.disconnect();
		}

		return imgdata;
	}

	/**
	 * 以Base64编码格式获取时间戳应答 。根据提供的请求信息以Base64编码格式获取时间戳应答。
	 * 在生成时间戳请求时，如果需要指定response是否包括TSA证书信息， 可通过设置参数isContentCert为true指定。
	 * 
	 * @param urlStr
	 *            时间戳发送地址
	 * @param digest
	 *            杂凑值或数据
	 * @param digestAlgorithm
	 *            生成时间戳杂凑所使用的杂凑算法，如SHA1,SHA256等
	 * @param isContentCert
	 *            是否需要证书
	 * @return 返回 Base64 格式 时间戳 应答，请求失败时返回null。
	 */
	public static String getTSResponseBase64(String urlStr, byte[] digest, String digestAlgorithm, boolean isContentCert) {
		byte[] data = getTSResponseByte(urlStr, digest, digestAlgorithm, isContentCert);
		// A failed request passes its null through instead of being encoded.
		if (data == null)
			return null;
		return new String(Base64.encode(data));
	}
}
