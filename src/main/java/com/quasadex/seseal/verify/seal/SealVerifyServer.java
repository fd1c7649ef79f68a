/*
 * Sends a seal to a remote verification service over an HTTP POST and turns the JSON reply into
 * verification results. Both private workers follow the same path. Each builds the URL from the
 * seal.server.url property, sets up TLS when the URL is https, and posts a form body of seal, time
 * in seconds and type flags. It then reads the Result-Code header and the UTF-8 body. The public
 * verify and verifyDetail methods delegate to them with a fixed value of 100, and each call opens
 * its own connection.
 */
package com.quasadex.seseal.verify.seal;

import com.quasadex.seseal.Config;
import com.quasadex.seseal.TXHostnameVerifier;
import com.quasadex.seseal.TXX509TrustManager;
import com.quasadex.seseal.verify.result.Result;
import com.quasadex.seseal.verify.result.ResultDetail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import net.sf.json.JSONObject;

public class SealVerifyServer implements ISealVerify {

	@Override
	public void addVerifyItem(ISealVerifyItem item) {

	}

	/**
	 * Returns a Result built from the body's code and msg when Result-Code is 0. On any other code
	 * the body's errorMessage is kept and thrown from the finally block after the streams close.
	 * The trailing return null is therefore reached only when that message is absent.
	 */
	private Result verify(String seal, Date date, int items)
			throws Exception {
		BufferedReader reader = null;
		OutputStream outStrm = null;
		InputStream inStrm = null;
		HttpURLConnection httpUrlConnection = null;
		String returnMessage = null;
		try {
			String urlStr = Config.getProperty("seal.server.url")
					+ "/interface/verifySeal.do";
			URL url = new URL(urlStr);
			URLConnection urlConnection = url.openConnection();
			httpUrlConnection = (HttpURLConnection) urlConnection;
			// The cast to HttpsURLConnection holds because of this scheme check. The connection
			// then uses a TLS context built on TXX509TrustManager and a TXHostnameVerifier.
			if (urlStr.startsWith("https")) {
				SSLContext sc = SSLContext.getInstance("TLS");
				TrustManager[] tm = { new TXX509TrustManager() };
				sc.init(null, tm, new java.security.SecureRandom());
				((HttpsURLConnection) httpUrlConnection).setSSLSocketFactory(sc.getSocketFactory());
				((HttpsURLConnection) httpUrlConnection).setHostnameVerifier(new TXHostnameVerifier());
			}

			// setDoOutput must be set before connect and getOutputStream, or the body cannot be
			// written.
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setUseCaches(false);
			httpUrlConnection.setRequestMethod("POST");

			// One property sets both timeouts, in milliseconds. A missing or non-numeric value
			// throws NumberFormatException before any connection is made.
			httpUrlConnection.setConnectTimeout(new Integer(Config
					.getProperty("seal.verifier.timeout")));
			httpUrlConnection.setReadTimeout(new Integer(Config
					.getProperty("seal.verifier.timeout")));

			httpUrlConnection.connect();
			outStrm = httpUrlConnection.getOutputStream();
			// Time is sent in whole seconds, so a Date at 5,999 ms becomes time=5.
			String param = "seal=" + seal + "&time=" + date.getTime() / 1000
					+ "&type=" + items;
			outStrm.write(param.getBytes());
			outStrm.flush();
			outStrm.close();

			// If the response lacks a Result-Code header, resultCode is null and the equals call
			// below throws, which the catch wraps.
			String resultCode = httpUrlConnection
					.getHeaderField("Result-Code");
			inStrm = httpUrlConnection.getInputStream();
			reader = new BufferedReader(new InputStreamReader(inStrm, "utf-8"));
			StringBuffer sb = new StringBuffer();
			String line = null;
			// Line breaks are dropped, and the JSON is parsed from the joined text.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			if (resultCode.equals("0")) {
				String msg = (String) JSONObject
						.fromObject(sb.toString()).get("msg");
				// Concatenating with an empty string accepts a numeric or a string code. Integer 0
				// becomes "0" and parses to 0, while a missing code gives "null" and parseInt
				// throws.
				String code = (String) ("" + JSONObject
						.fromObject(sb.toString()).get("code"));
				return new Result(Integer.parseInt(code), msg);
			} else {
				returnMessage = (String) JSONObject.fromObject(
						sb.toString()).get("errorMessage");
			}
		} catch (MalformedURLException e) {
			throw new Exception(e);
		} catch (Exception e) {
			// Every failure, the MalformedURLException case included, is rethrown wrapped in a
			// plain Exception.
			throw new Exception(e);
		} finally {
			// Close failures are only printed, so they do not hide the result or the server error
			// thrown just below.
			try {
				if (outStrm != null) {
					outStrm.flush();
					outStrm.close();
				}
				if (inStrm != null) {
					inStrm.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 服务端返回了错误信息
			if (returnMessage != null) {
				throw new Exception(returnMessage);
			}
			if (httpUrlConnection != null) {
				httpUrlConnection.disconnect();
			}
		}
		return null;
	}

	// items = 1,验证签章完整性
	// items = 2，验证证书
	// items = 4,验证签章状态
	// items = 8,验证签章有效期
	private List<ResultDetail> verifyDetail(String seal, Date date,
			int items, int Mode) throws Exception {
		// Collects one ResultDetail per check key the server returns, in the order 1, 2, 4, 8. A
		// key missing from the reply adds nothing, so an empty list means the body held none of
		// them.
		List<ResultDetail> resultList = new ArrayList<ResultDetail>();
		BufferedReader reader = null;
		OutputStream outStrm = null;
		InputStream inStrm = null;
		HttpURLConnection httpUrlConnection = null;
		try {
			String urlStr = Config.getProperty("seal.server.url")
					+ "/interface/verifySealDetail.do";
			URL url = new URL(urlStr);
			URLConnection urlConnection = url.openConnection();
			httpUrlConnection = (HttpURLConnection) urlConnection;

			if (urlStr.startsWith("https")) {
				// 自己实现了一个信任管理类
				SSLContext sc = SSLContext.getInstance("TLS");
				TrustManager[] tm = { new TXX509TrustManager() };
				sc.init(null, tm, new java.security.SecureRandom());
				((HttpsURLConnection) httpUrlConnection).setSSLSocketFactory(sc.getSocketFactory());
				((HttpsURLConnection) httpUrlConnection).setHostnameVerifier(new TXHostnameVerifier());
			}
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setUseCaches(false);
			httpUrlConnection.setRequestMethod("POST");
			httpUrlConnection.setConnectTimeout(new Integer(Config
					.getProperty("seal.verifier.timeout")));
			httpUrlConnection.setReadTimeout(new Integer(Config
					.getProperty("seal.verifier.timeout")));

			httpUrlConnection.connect();
			outStrm = httpUrlConnection.getOutputStream();
			String returnMessage = new String();
			// Unlike verify, the check flags go in items and the mode goes in type.
			String param = "seal=" + seal + "&time=" + date.getTime() / 1000
					+ "&items=" + items + "&type=" + Mode;

			outStrm.write(param.getBytes());
			outStrm.flush();
			outStrm.close();

			String resultCode = httpUrlConnection
					.getHeaderField("Result-Code");
			inStrm = httpUrlConnection.getInputStream();
			reader = new BufferedReader(new InputStreamReader(inStrm, "utf-8"));
			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			// The body is parsed before the code check so the error branch can read errorMessage.
			// A body that is not JSON throws here.
			JSONObject jo = JSONObject.fromObject(sb.toString());
			if (!resultCode.equals("0")) {
				// A reply without errorMessage makes toString throw a NullPointerException
				// instead.
				throw new Exception(jo.get("errorMessage").toString());
			} else {
				if (jo.get("1") != null) {
					JSONObject jsonObject2 = (JSONObject) jo.get("1");

					ResultDetail vr = null;
					// Each check's code must arrive as a JSON integer. Any other type fails the
					// cast and ends the call with a ClassCastException.
					if (((Integer) jsonObject2.get("code")).intValue() != 0) {
						vr = new ResultDetail(1, -2146500517,
								"签章已被篡改");
					} else {
						vr = new ResultDetail(1);
					}
					resultList.add(vr);
				}
				if (jo.get("2") != null) {
					JSONObject jsonObject2 = (JSONObject) jo.get("2");
					ResultDetail vr = null;
					if (((Integer) jsonObject2.get("code")).intValue() != 0) {
						// Four certificate codes pass through with their own messages. Any other
						// non-zero code is reported as -2146697208 with a general failure message.
						if (((Integer) jsonObject2.get("code")).intValue() == -2146631681) {
							vr = new ResultDetail(2, -2146631681,
									"连接验证服务器失败");
						} else if (((Integer) jsonObject2.get("code"))
								.intValue() == -2146697214) {
							vr = new ResultDetail(2, -2146697214,
									"证书已过期或未生效");
						} else if (((Integer) jsonObject2.get("code"))
								.intValue() == -2146697212) {
							vr = new ResultDetail(2,
									-2146697212, "不是合法的证书");
						} else if (((Integer) jsonObject2.get("code"))
								.intValue() == -2146697209) {
							vr = new ResultDetail(2, -2146697209,
									"证书状态无效");
						}else {
							vr = new ResultDetail(2, -2146697208, "证书验证失败");
						}

					} else {
						vr = new ResultDetail(2);
					}
					resultList.add(vr);
				}
				if (jo.get("4") != null) {
					JSONObject jsonObject2 = (JSONObject) jo.get("4");
					ResultDetail vr = null;
					if (((Integer) jsonObject2.get("code")).intValue() != 0) {
						vr = new ResultDetail(4, -2146500518,
								"签章状态错误");
					} else {
						vr = new ResultDetail(4);
					}
					resultList.add(vr);
				}

				if (jo.get("8") != null) {
					ResultDetail vr = null;
					JSONObject jsonObject2 = (JSONObject) jo.get("8");
					if (((Integer) jsonObject2.get("code")).intValue() != 0) {
						vr = new ResultDetail(8, -2146500516,
								"签章已过期或未生效");
					} else {
						vr = new ResultDetail(8);
					}
					resultList.add(vr);
				}
			}

		} catch (Exception e) {
			// The exception is printed and rethrown unchanged, unlike verify, which wraps it.
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (outStrm != null) {
					outStrm.flush();
					outStrm.close();
				}
				if (inStrm != null) {
					inStrm.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Disconnect is reached on every path because nothing in this finally block throws
			// before it.
			if (httpUrlConnection != null) {
				httpUrlConnection.disconnect();
			}
		}
		return resultList;
	}

	@Override
	public Result verify(String seal, Date date) throws Exception {

		// Passes the fixed value 100 as the type parameter.
		return verify(seal, date, 100);
	}

	@Override
	public List<ResultDetail> verifyDetail(String seal, Date date, int items,
			boolean isVerifySealEndDate) throws Exception {

		// The caller's items flags are forwarded, and the mode sent as type is fixed at 100.
		return verifyDetail(seal, date, items, 100);
	}

}
