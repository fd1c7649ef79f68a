/*
 * Sends GET and form POST requests through one lazily built Apache HTTP client and turns each
 * reply into a JSON value. execute is the common path. It requires status 200 and treats a
 * non-blank, non-zero Result-Code header as a server error carrying the URL-decoded errorMessage
 * header. Otherwise it URL-decodes the body and parses it.
 */
package com.quasadex.base.server;

import android.content.Context;

import com.quasadex.base.server.request.UrlEncodedForm;

import java.io.IOException;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * 印章服务器的 HTTP 访问：一个客户端与一个 cookie 存储（会话），请求 gzip 压缩的应答。
 * 应答须为 200；响应头 Result-Code 不为空且不为 0 时是服务器的错误号，错误信息在响应头 errorMessage
 * （URL 编码）；应答体 URL 解码后按 JSON 读出（对象、数组或 null）。
 */
public class HttpHandler {
	private static final String HEADER_RESULT_CODE = "Result-Code";
	private static final String HEADER_ERROR_MESSAGE = "errorMessage";
	private static final String NETERROR_MESSAGE = "无法连接服务器，请检测您的网络状态，并重新尝试";

	/**
	 * Final and set on every client this handler builds, so session cookies survive shutdownHttp
	 * and a rebuilt client.
	 */
	private final BasicCookieStore cookieStore = new BasicCookieStore();
	private DefaultHttpClient client;

	/** The client needs no context: http goes through the platform's sockets and trust. */
	public HttpHandler(Context context) {
	}

	private DefaultHttpClient getHttpClient() {
		// Built on first use and again after shutdownHttp has nulled it. Timeouts are 60 s to
		// connect and 100 s waiting for data.
		if (client == null) {
			client = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 60 * 1000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 100 * 1000);
			client.setCookieStore(cookieStore);
			client.addRequestInterceptor(new HttpRequestInterceptor() {
				public void process(HttpRequest request, HttpContext context) {
					// Adds gzip only when the caller has not chosen an encoding itself.
					if (!request.containsHeader("Accept-Encoding")) {
						request.addHeader("Accept-Encoding", "gzip");
					}
				}
			});
			client.addResponseInterceptor(new HttpResponseInterceptor() {
				public void process(HttpResponse response, HttpContext context) {
					HttpEntity entity = response.getEntity();
					Header encoding = entity == null ? null : entity.getContentEncoding();
					// Only gzip-labelled entities are wrapped, so plain bodies pass through
					// unchanged and EntityUtils later reads decompressed text.
					if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
						response.setEntity(new GzipDecompressingEntity(entity));
					}
				}
			});
		}
		return client;
	}

	public void shutdownHttp() {
		if (client != null) {
			// Shutting down the connection manager closes its connections, and nulling the field
			// makes the next request build a fresh client.
			client.getConnectionManager().shutdown();
			client = null;
		}
	}

	public void closeClient() {
		shutdownHttp();
	}

	public Object doGet(String url) throws HttpException, ServerResponseException, ResponseDataException {
		return execute(new HttpGet(url));
	}

	public Object doPost(String url, UrlEncodedForm form) throws HttpException, ServerResponseException, ResponseDataException {
		HttpPost post = new HttpPost(url);
		try {
			// Pairs are encoded as a UTF-8 form body. A library HttpException from getForm is
			// wrapped whole, while an IOException keeps only its message.
			post.setEntity(new UrlEncodedFormEntity(form.getForm(), "UTF-8"));
		} catch (org.apache.http.HttpException e) {
			throw new HttpException(e);
		} catch (IOException e) {
			throw new HttpException(e.getMessage());
		}
		return execute(post);
	}

	private Object execute(HttpRequestBase request) throws HttpException, ServerResponseException, ResponseDataException {
		String body;
		try {
			HttpResponse response = getHttpClient().execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status != 200) {
				// Aborting releases the connection without reading the body.
				request.abort();
				throw new HttpException(status, "http response " + status);
			}
			Header code = response.getFirstHeader(HEADER_RESULT_CODE);
			// A blank value or "0" means success. " 12 " trims to 12 and raises
			// ServerResponseException 12 with the decoded errorMessage, or with a text naming the
			// number when that header is absent.
			if (code != null && !code.getValue().trim().isEmpty() && Integer.parseInt(code.getValue().trim()) != 0) {
				int rc = Integer.parseInt(code.getValue().trim());
				Header message = response.getFirstHeader(HEADER_ERROR_MESSAGE);
				request.abort();
				throw new ServerResponseException(rc, message == null ? "错误号为：" + rc : URLDecoder.decode(message.getValue(), "UTF-8"));
			}
			body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			// Connection, timeout and read failures all become HttpException, and one without a
			// message gets the network-error text.
			throw new HttpException(e.getMessage() == null ? NETERROR_MESSAGE : e.getMessage());
		}
		try {
			String ret = URLDecoder.decode(body.trim(), "UTF-8");
			// An empty decoded body gives null; otherwise the first JSON value in the text is
			// returned, such as a JSONObject for {...}. Malformed % escapes and bad JSON become
			// ResponseDataException.
			return ret.isEmpty() ? null : new JSONTokener(ret).nextValue();
		} catch (JSONException | IllegalArgumentException | IOException e) {
			throw new ResponseDataException(e.getMessage());
		}
	}
}
