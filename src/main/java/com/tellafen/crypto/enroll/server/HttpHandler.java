/*
 * Sends HTTP and HTTPS requests through one lazily built Apache HttpClient and turns the replies
 * into ResponseData objects, JSON values, strings or raw streams. getHttpClient creates the client
 * on first use, trusting a certificate read from the app's assets and adding gzip handling, and
 * keeps it until shutdownHttp clears it; the cookie store belongs to the handler, so cookies
 * outlive a rebuilt client. Each public request method gets the client, executes, runs checkError
 * on the status line and result headers, then reads the body with one of the private readers.
 * Library and I/O failures become this package's HttpException with user-facing messages, while
 * server result codes become ServerResponseException or SessionInvalidException.
 */
package com.tellafen.crypto.enroll.server;

import android.content.Context;
import android.util.Log;

import com.tellafen.crypto.enroll.OnlineException;
import com.tellafen.crypto.enroll.server.request.UrlEncodedForm;
import com.tellafen.crypto.enroll.server.response.ResponseData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.ConnectionClosedException;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.NonRepeatableRequestException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Unqualified HttpException throughout refers to an exception type of this package, not
 * org.apache.http.HttpException; both appear side by side in one throws clause below.
 */
public class HttpHandler {
	private CookieStore cookieStore;//cookie内容
    private CookieSpecFactory csf;//cookie工厂类
        
    private static final String  HEADER_RESULT_CODE="Result-Code";//结果号
    private static final String  HEADER_ERROR_MESSAGE="errorMessage";//结果信息
    

	/**
	 * Used only when a SocketTimeoutException reaches a public request method.
	 */
	private static final String TIMEOUT_MESSAGE = "连接超时，请重试";
	
	/**
	 * Shared text for failures to connect, pool-wait or connect timeouts, and connections closed
	 * early; an unroutable host gets its own message instead.
	 */
	private static final String NETERROR_MESSAGE = "无法连接服务器，请检测您的网络状态，并重新尝试";
	/**
	 * Built lazily by getHttpClient and reset to null by shutdownHttp; every request method shares
	 * this one instance.
	 */
	private DefaultHttpClient client = null;
	/**
	 * Used only to open the certificate asset when the client is built.
	 */
	private Context context = null;
	/**
	 * The cookie store is created once per handler; getHttpClient attaches this same store to
	 * every client it builds, so cookies from earlier requests are still sent after shutdownHttp
	 * and a rebuild.
	 */
	public HttpHandler(Context ctxt){
		this.context = ctxt;
		this.cookieStore = new BasicCookieStore(); 
		/**修改读取的cookie策略，采用Hebca，对cookie只读不校验**/
		this.csf = new CookieSpecFactory() {

            // Returns a BrowserCompatSpec whose validate only logs the cookie name, so parsed
            // cookies are stored without the spec's domain and path checks.
            public CookieSpec newInstance(HttpParams params) {
                return new BrowserCompatSpec() {
                	@Override
                    public void validate(Cookie cookie, CookieOrigin origin) 
                    throws MalformedCookieException {
                		Log.d(HttpHandler.class.toString(), "set cookie "+cookie.getName());
                    }
                };
            }
		};
	}
	/**
	 * Shutting down the connection manager closes its pooled connections; nulling the field makes
	 * the next getHttpClient call build a fresh client. With no client this does nothing.
	 */
	public void shutdownHttp(){
		if(client!=null){
			client.getConnectionManager().shutdown();
			client = null;
		}
	}
	
	/**
	 * Shuts down the client's connection manager. The next getHttpClient call builds a new client
	 * and manager.
	 */
	public void closeClient(){
		shutdownHttp();
	}
	
	/**
	 * 获取连接
	 */
	public HttpClient getHttpClient(String address) {
		//只要客户端不为空，就不再创建新的
		if(client==null){
			// The client is built only while the field is null, so address matters only on that
			// first build: "login" gives 10 s connect, socket and pool-wait timeouts, anything
			// else (including null, which every caller here passes) gives 60 s connect and 100 s
			// socket and pool wait. A later call with "login" still gets the client built earlier.
			// If a setup step throws before the client is assigned, the exception is printed, the
			// field stays null and null is returned.
			try {
				
				// The asset is parsed as one X.509 certificate; the stream is closed in finally
				// whether or not parsing succeeds.
				InputStream ins = this.context.getAssets().open("hebrsa.cer");
				Certificate cer;
				try {
					CertificateFactory cerFactory = CertificateFactory.getInstance("X.509");
					cer = cerFactory.generateCertificate(ins);
				} finally {
					ins.close();
				}
				// load with a null stream initialises an empty in-memory key store; holding only
				// the asset's certificate under alias "trust", it becomes the trust material for
				// HTTPS, so a server is accepted only if its chain verifies against that
				// certificate.
				KeyStore trustKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				trustKeyStore.load(null, null);
				trustKeyStore.setCertificateEntry("trust", cer);
				SSLSocketFactory sf = new SSLSocketFactory(trustKeyStore);
		        //创建并初始化http参数 
		        HttpParams params = new BasicHttpParams(); 
		        // HTTP/1.1, ISO-8859-1 as the default content charset, and Expect: 100-continue,
		        // so a request with a body waits briefly for the server's interim reply before
		        // sending it.
		        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1); 
		        HttpProtocolParams.setContentCharset(params, "ISO-8859-1"); 
		        HttpProtocolParams.setUseExpectContinue(params, true); 
		         
		        if(address!=null&&address.equals("login")){
			        HttpConnectionParams.setConnectionTimeout(params, 10 
			                * 1000); 
			        HttpConnectionParams.setSoTimeout(params, 10 * 1000); 
			        ConnManagerParams.setTimeout(params, 10 * 1000); 
		        }else{
			        HttpConnectionParams.setConnectionTimeout(params, 60 
			                * 1000); 
			        HttpConnectionParams.setSoTimeout(params, 100 * 1000); 
			        ConnManagerParams.setTimeout(params, 100 * 1000); 
		        }
		         
		        //创建并初始化支持http,https协议的SchemeRegistry 
		        SchemeRegistry schReg = new SchemeRegistry(); 
		        // Ports 80 and 443 are the defaults used when a URL names none.
		        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80)); 
		        schReg.register(new Scheme("https", sf, 443)); 
		         
		        //创建ClientConnectionManager 
		        ClientConnectionManager conMgr = new ThreadSafeClientConnManager( 
		                params, schReg); 
		         
		        //创建HttpClient实例 
		        client = new DefaultHttpClient(conMgr, params); 
		        // The spec factory is registered under a name and then selected as the cookie
		        // policy by that same name, so the two strings must match; single-cookie-header
		        // sends all cookies in one Cookie header.
		        client.setCookieStore(cookieStore);
		        client.getCookieSpecs().register("tellafen", csf);	
		        client.getParams().setParameter("http.protocol.cookie-policy", "tellafen");	
		        client.getParams().setParameter("http.protocol.single-cookie-header", true);
		        
		        /*** 过滤器，进行处理 ***/
				client.addRequestInterceptor(new HttpRequestInterceptor() {// 创建一个request过滤器(interceptor)，这个在提交的时候，被调用
					// Asks for gzip unless the caller already set Accept-Encoding; the throws
					// clause spells out org.apache.http.HttpException because the unqualified name
					// means this package's type.
					public void process(HttpRequest request, HttpContext context) throws org.apache.http.HttpException, IOException {
						if(!request.containsHeader("Accept-Encoding")){
							request.addHeader("Accept-Encoding", "gzip");
						}
					}
				});
				
				client.addResponseInterceptor(new HttpResponseInterceptor() {
					// When Content-Encoding lists gzip, as in "Content-Encoding: gzip", the entity
					// is swapped for GzipDecompressingEntity so every reader below sees inflated
					// bytes; the loop stops at the first gzip element and other encodings pass
					// through unchanged.
					public void process(HttpResponse response, HttpContext context) throws org.apache.http.HttpException, IOException {
						HttpEntity entity = response.getEntity();
						Header ceheader = entity.getContentEncoding();
						if (ceheader != null) {
							HeaderElement[] codecs = ceheader.getElements();
							for (HeaderElement codec : codecs) {
								if (codec.getName().equalsIgnoreCase("gzip")) {
									
									response.setEntity(new GzipDecompressingEntity(response.getEntity()));
									return;
								}
							}
						}
					}
				});
				
		        
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			} catch (UnrecoverableKeyException e) {
				e.printStackTrace();
			}
		}
		return client;		
	}
	
	/**
	 * Takes the first header of that name, splits its text on ':' and returns the trimmed second
	 * part: "Result-Code: 3" gives ["Result-Code", " 3"] and so "3". A missing header, or a value
	 * that itself contains a colon (three or more parts), yields "", which callers treat as
	 * absent.
	 */
	private String getHeaderValue(HttpResponse response,String key){		
		Header[] headers=response.getHeaders(key);
		if(headers.length==0)
			return "";//如果没有该头，返回空
		String[] headerArr=(headers[0].toString()).split(":");//解析头信息，并获取结果号

		if(headerArr.length!=2)//只能有2个，否则为解码错误，返回空
			return "";
		return headerArr[1].trim();
	}

	/**
	 * Returns normally only for a usable reply. Any status other than 200 aborts the request and
	 * throws HttpException carrying that status. With 200, a missing Result-Code or code 0 passes;
	 * a non-numeric code makes parseInt throw NumberFormatException, which is not caught here.
	 */
	private void checkError(HttpRequestBase method,HttpResponse response)
			throws HttpException, ServerResponseException
	{
		int status=response.getStatusLine().getStatusCode();//获取http响应码
		if (status!=200)
		{//如果服务器返回不为ok的话作错误处理
			method.abort();//终止
			throw new HttpException(status, "http response "+status);
		}
		String resultCode=getHeaderValue(response,HEADER_RESULT_CODE);//获取结果号
		if(resultCode.equals(""))//为空表示没有错误
			return;
		int rcInt=Integer.parseInt(resultCode);//把结果号转换为数字
		if(rcInt==0)//如果是0，表示结果正确返回
			return;
		// The error text is URL-decoded as UTF-8; a missing header or a decoding failure falls
		// back to the code, so code 5 with no errorMessage header gives "错误号为：5".
		String errorMessage=getHeaderValue(response,HEADER_ERROR_MESSAGE);//获取错误信息
		if(errorMessage.equals(""))
			errorMessage="错误号为："+rcInt;
		else
		{
			try
			{
				errorMessage=URLDecoder.decode(errorMessage, "utf-8");//解码
			}
			catch(Exception e)
			{
				errorMessage="错误号为："+rcInt;
			}
		}
		// Only code 3 is treated as an invalid session; every other nonzero code aborts and throws
		// ServerResponseException with the code and message.
		if(rcInt!=3){
			method.abort();
			throw new ServerResponseException(rcInt,errorMessage);
		}
		
		//session无效
		String randomstring = "";
		try {
			JSONObject objectNew = (JSONObject)this.getResponseObject(response);
			randomstring = objectNew.getString("randomstring");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		method.abort();
		throw new SessionInvalidException(rcInt,errorMessage,randomstring);
		
	}

	/**
	 * Reads the whole body, joining lines with no separator, URL-decodes it as UTF-8 and parses
	 * the first JSON value: a body "%7B%22a%22%3A1%7D" decodes to {"a":1} and returns a
	 * JSONObject. A blank body returns null. The reader uses the platform default charset, and
	 * closing it in finally also closes the entity stream.
	 */
	private Object getResponseObject(HttpResponse response)
		throws HttpException, ResponseDataException
	{
		BufferedReader in=null;
		try
		{
			in=new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line="";
			StringBuffer sb=new StringBuffer("");

			while ((line=in.readLine())!=null)
				sb.append(line);
			String ret=URLDecoder.decode(sb.toString().trim(),"utf-8");
			if(ret.equals(""))
				return null;
			JSONTokener parser=new JSONTokener(ret);//把返回值转成json格式
			return parser.nextValue();
		}
		catch(IllegalStateException exception)
		{
			// Connection-type failures map to the shared network text, other read failures to
			// HttpException with the original message, and malformed JSON to
			// ResponseDataException.
			throw new HttpException(exception.getMessage());
		}
		catch(NoRouteToHostException exception)
		{
			throw new HttpException("连接不到网络，找不到路由主机");
		}
		catch(HttpHostConnectException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectionPoolTimeoutException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectTimeoutException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectionClosedException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(IOException exception)
		{
			exception.printStackTrace();
			throw new HttpException(exception.getMessage());
		}
		catch(JSONException exception)
		{
			throw new ResponseDataException(exception.getMessage());
		}
		finally
		{
			if(in!=null)
			{
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reads and decodes like getResponseObject, but casts the top-level value to JSONObject and
	 * converts it with ResponseData.parse; unless its success value equals the string "true", an
	 * OnlineException carrying the response's msg is thrown. A blank body returns null, so doGet
	 * and the doPost methods can return null.
	 */
	private ResponseData getResponseValue(HttpResponse response)
			throws HttpException, ResponseDataException,OnlineException
	{
		
		BufferedReader in=null;
		try
		{
			in=new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line="";
			StringBuffer sb=new StringBuffer("");

			while ((line=in.readLine())!=null)
				sb.append(line);
			String ret=URLDecoder.decode(sb.toString().trim(),"utf-8");
			if(ret.equals(""))
				return null;

			JSONTokener parser=new JSONTokener(ret);//把返回值转成json格式
			Object obj=parser.nextValue();//获取对象
			ResponseData rd=ResponseData.parse((JSONObject)obj);//把json对象转化成返回值对象
			if(!rd.getSuccess().equals("true")){
				OnlineException exception=new OnlineException();
				exception.setDetailMessage(rd.getMsg());
				throw exception;
			}
			return rd;
		}
		catch(IllegalStateException exception)
		{
			throw new HttpException(exception.getMessage());
		}
		catch(NoRouteToHostException exception)
		{
			throw new HttpException("连接不到网络，找不到路由主机");
		}
		catch(HttpHostConnectException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectionPoolTimeoutException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectTimeoutException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectionClosedException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(IOException exception)
		{
			exception.printStackTrace();
			throw new HttpException(exception.getMessage());
		}
		catch(JSONException exception)
		{
			throw new ResponseDataException(exception.getMessage());
		}
		
		finally
		{
			if(in!=null)
			{
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns the decoded body text, "" when blank; it does no JSON parsing, and a plain
	 * IOException is rethrown without being printed.
	 */
	private String getResponseString(HttpResponse response)
		throws HttpException, ResponseDataException
	{
		BufferedReader in=null;
		try
		{
			in=new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line="";
			StringBuffer sb=new StringBuffer("");

			while ((line=in.readLine())!=null)
				sb.append(line);
			String ret=URLDecoder.decode(sb.toString().trim(),"utf-8");
			if(ret.equals(""))
				return "";
			return ret;
		}
		catch(IllegalStateException exception)
		{
			throw new HttpException(exception.getMessage());
		}
		catch(NoRouteToHostException exception)
		{
			throw new HttpException("连接不到网络，找不到路由主机");
		}
		catch(HttpHostConnectException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectionPoolTimeoutException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectTimeoutException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectionClosedException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(IOException exception)
		{
			throw new HttpException(exception.getMessage());
		}
		finally
		{
			if(in!=null)
			{
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Core POST that the list and form overloads reach after building a UTF-8 form entity; the
	 * multipart overload repeats this flow without the cookie step. Always uses the long-timeout
	 * client.
	 */
	public ResponseData doPost(String url,UrlEncodedFormEntity param) 
		throws HttpException,ServerResponseException,ResponseDataException,OnlineException
	{
		HttpPost request=new HttpPost();
		try
		{
			HttpClient client=getHttpClient(null);//获取客户端
			request.setURI(new URI(url));//设置请求地址
			request.setEntity(param);//设置参数
			HttpResponse response=client.execute(request);
			/*以下代码用于单独获取cookie的值*/
			List<Cookie> cookies=((DefaultHttpClient)client).getCookieStore().getCookies();  
			if (!cookies.isEmpty()) {  
			    for (int i = 0; i < cookies.size(); i++) {  
			    	HttpCookies httpCookie = new HttpCookies();
			    	httpCookie.setCookie(cookies.get(i));
			    	HttpCookies.setContext(httpCookie);
			    }  
			}
			checkError(request,response);//检测错误


			return getResponseValue(response);//通过流转成返回值对象
		}
		catch(ClientProtocolException exception)
		{
			throw new HttpException(exception.getMessage());
		}
		catch(URISyntaxException exception)
		{
			throw new HttpException(exception.getMessage());
		}
		catch(NoRouteToHostException exception)
		{
			throw new HttpException("连接不到网络，找不到路由主机");
		}
		catch(SocketTimeoutException exception)
		{
			throw new HttpException(TIMEOUT_MESSAGE);
		}
		catch(HttpHostConnectException exception)
		{
			// HttpHostConnectException is a subclass of ConnectException and
			// ConnectionPoolTimeoutException of ConnectTimeoutException, and all are IOExceptions,
			// so each must stay above its supertype or the compiler rejects the later catch.
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectionPoolTimeoutException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectTimeoutException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectionClosedException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(IOException exception)
		{
			// Some IOExceptions carry no message, so toString supplies the class name to keep the
			// text non-empty.
			if(exception.getMessage()==null)
				throw new HttpException("出现网络错误:"+exception.toString());
			throw new HttpException(exception.getMessage());
		}
	}

	/**
	 * Encodes the pairs as a form body in UTF-8; Java requires every runtime to support UTF-8, but
	 * the checked UnsupportedEncodingException still has to be caught.
	 */
	public ResponseData doPost(String url,List<NameValuePair> param) 
			throws HttpException,ServerResponseException,ResponseDataException,OnlineException
	{
		try
		{
			return doPost(url,new UrlEncodedFormEntity(param,"UTF-8"));
		}
		catch(UnsupportedEncodingException exception)
		{
			throw new HttpException(exception.getMessage());
		}
	}		
	 
	/**
	 * Takes the pairs from param.getForm(); the extra org.apache.http.HttpException in the throws
	 * clause is the library type, separate from this package's HttpException.
	 */
	public ResponseData doPost(String url,UrlEncodedForm param) 
			throws HttpException,ServerResponseException,ResponseDataException,org.apache.http.HttpException,OnlineException
	{
		try
		{
			return doPost(url,new UrlEncodedFormEntity(param.getForm(),"UTF-8"));
		}
		catch(UnsupportedEncodingException exception)
		{
			throw new HttpException(exception.getMessage());
		}
	}
	
	/**
	 * Sends the multipart body with Connection: close, so the connection is dropped after the
	 * reply instead of returning to the pool; the content length is logged before sending.
	 */
	public ResponseData doPost(String url,MultipartEntity param) 
			throws HttpException,ServerResponseException,ResponseDataException,NotRetryHttpException,OnlineException
	{		
		try
		{
			HttpClient client=getHttpClient(null);//获取客户端
			HttpPost request=new HttpPost();
			Log.d("MultipartEntity", param.getContentLength()+"");
			request.addHeader("Connection", "close");
			request.setURI(new URI(url));//设置请求地址
			request.setEntity(param);//设置参数
			HttpResponse response=client.execute(request);
			checkError(request,response);//检测错误
			return getResponseValue(response);//通过流转成返回值对象
		}
		catch(ClientProtocolException exception)
		{
			// DefaultHttpClient wraps NonRepeatableRequestException in ClientProtocolException
			// when a retry would have to resend a body that cannot be replayed; that case becomes
			// NotRetryHttpException so callers can tell it apart from other protocol errors.
			if(exception.getCause() instanceof NonRepeatableRequestException)
				throw new NotRetryHttpException();
			throw new HttpException(exception.getMessage());
		}
		catch(URISyntaxException exception)
		{
			throw new HttpException(exception.getMessage());
		}
		catch(NoRouteToHostException exception)
		{
			throw new HttpException("连接不到网络，找不到路由主机");
		}
		catch(SocketTimeoutException exception)
		{
			throw new HttpException(TIMEOUT_MESSAGE);
		}
		catch(HttpHostConnectException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectionPoolTimeoutException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectTimeoutException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectionClosedException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(IOException exception)
		{
			if(exception.getMessage()==null)
				throw new HttpException("出现网络错误");
			else 
				throw new HttpException(exception.getMessage());
		}
	}	
	
	// ============pdf 流请求
	public InputStream doGetStream(String url) throws HttpException, ServerResponseException, ResponseDataException {
		// Returns the live body stream once checkError passes, inflated if the server sent gzip;
		// the caller owns it and must close it. Its connect-failure messages append the
		// exception's class name to the shared text.
		try {
			HttpClient client = getHttpClient(null);// 获取客户端
			HttpGet request = new HttpGet();

			request.addHeader("Connection", "close");
			request.setURI(new URI(url));// 设置请求地址
			HttpResponse response = client.execute(request);

			checkError(request, response);// 检测错误
			return response.getEntity().getContent(); // 返回pdf流
		} catch (ClientProtocolException exception) {
			throw new HttpException(exception.getMessage());
		} catch (URISyntaxException exception) {
			throw new HttpException(exception.getMessage());
		} catch (NoRouteToHostException exception) {
			throw new HttpException("连接不到网络，找不到路由主机");
		} catch (SocketTimeoutException exception) {
			throw new HttpException(TIMEOUT_MESSAGE);
		} catch (HttpHostConnectException exception) {
			throw new HttpException(NETERROR_MESSAGE + "HttpHostConnectException");
		} catch (ConnectException exception) {
			throw new HttpException(NETERROR_MESSAGE + "ConnectException");
		} catch (ConnectionPoolTimeoutException exception) {
			throw new HttpException(NETERROR_MESSAGE + "ConnectionPoolTimeoutException");
		} catch (ConnectTimeoutException exception) {
			throw new HttpException(NETERROR_MESSAGE + "ConnectTimeoutException");
		} catch (ConnectionClosedException exception) {
			throw new HttpException(NETERROR_MESSAGE + "ConnectionClosedException");
		} catch (IOException exception) {
			if (exception.getMessage() == null)
				throw new HttpException("出现网络错误");
			else
				throw new HttpException(exception.getMessage());
		}
	}
		
	/**
	 * Returns a two-element raw List: index 0 the body InputStream, index 1 the content length
	 * boxed as a Long; a gzip reply reports -1 because GzipDecompressingEntity cannot know the
	 * inflated size. The caller must close the stream, and with no Connection: close header the
	 * connection can go back to the pool once the stream is closed or fully read.
	 */
	public List doGetAttachmentStream(String url)
			throws HttpException, ServerResponseException, ResponseDataException {
		try {
			HttpClient client = getHttpClient(null);// 获取客户端
			HttpGet request = new HttpGet();
			request.setURI(new URI(url));// 设置请求地址
			HttpResponse response = client.execute(request);
			checkError(request, response);// 检测错误
			List mailList = new ArrayList();
			mailList.add(response.getEntity().getContent());
			mailList.add(response.getEntity().getContentLength());
			return mailList; // 返回邮件流
		} catch (ClientProtocolException exception) {
			throw new HttpException(exception.getMessage());
		} catch (URISyntaxException exception) {
			throw new HttpException(exception.getMessage());
		} catch (NoRouteToHostException exception) {
			throw new HttpException("连接不到网络，找不到路由主机");
		} catch (SocketTimeoutException exception) {
			throw new HttpException(TIMEOUT_MESSAGE);
		} catch (HttpHostConnectException exception) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectException exception) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectionPoolTimeoutException exception) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectTimeoutException exception) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectionClosedException exception) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (IOException exception) {
			if (exception.getMessage() == null)
				throw new HttpException("出现网络错误");
			else
				throw new HttpException(exception.getMessage());
		}
		
	}
		
	/**
	 * GET whose body becomes ResponseData just as in doPost, including the OnlineException check
	 * and null for a blank body.
	 */
	public ResponseData doGet(String url)
		throws HttpException,ServerResponseException,ResponseDataException,OnlineException
	{
		try
		{
			HttpClient client=getHttpClient(null);//获取客户端
			HttpGet request=new HttpGet();
			request.setURI(new URI(url));//设置请求地址
			HttpResponse response=client.execute(request);
			checkError(request,response);//检测错误
			return getResponseValue(response);//通过流转成返回值对象
		}
		catch(ClientProtocolException exception)
		{
			
			throw new HttpException(exception.getMessage());
		}
		catch(URISyntaxException exception)
		{
			throw new HttpException(exception.getMessage());
		}
		catch(NoRouteToHostException exception)
		{
			throw new HttpException("连接不到网络，找不到路由主机");
		}
		catch(SocketTimeoutException exception)
		{
			throw new HttpException(TIMEOUT_MESSAGE);
		}
		catch(HttpHostConnectException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectionPoolTimeoutException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectTimeoutException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectionClosedException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(IOException exception)
		{
			if(exception.getMessage()==null)
				throw new HttpException("出现网络错误");
			else 
				throw new HttpException(exception.getMessage());
		}
		finally{
			// This client is the field, since the local declared inside try is out of scope here;
			// after every outcome it drops pooled connections whose keep-alive time has passed.
			client.getConnectionManager().closeExpiredConnections();
		}
	}
	/**
	 * GET that returns the decoded body as text via getResponseString, after the same status and
	 * Result-Code checks.
	 */
	public String doGetString(String url) throws HttpException,ServerResponseException,ResponseDataException
	{
		try
		{
			HttpClient client=getHttpClient(null);//获取客户端
			HttpGet request=new HttpGet();
			request.setURI(new URI(url));
			HttpResponse response=client.execute(request);
			checkError(request,response);
			return getResponseString(response);
		}
		catch(ClientProtocolException exception)
		{
			throw new HttpException(exception.getMessage());
		}
		catch(URISyntaxException exception)
		{
			throw new HttpException(exception.getMessage());
		}
		catch(NoRouteToHostException exception)
		{
			throw new HttpException("连接不到网络，找不到路由主机");
		}
		catch(SocketTimeoutException exception)
		{
			throw new HttpException(TIMEOUT_MESSAGE);
		}
		catch(HttpHostConnectException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectionPoolTimeoutException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectTimeoutException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(ConnectionClosedException exception)
		{
			throw new HttpException(NETERROR_MESSAGE);
		}
		catch(IOException exception)
		{
			if(exception.getMessage()==null)
				throw new HttpException("出现网络错误");
			else 
				throw new HttpException(exception.getMessage());
		}
	}
	
	/**
	 * Each getContent call opens a new GZIPInputStream over the wrapped entity's content, so
	 * repeated reads work only if the wrapped entity is repeatable; other entity methods delegate
	 * to the wrapped entity.
	 */
	static class GzipDecompressingEntity extends HttpEntityWrapper {

		public GzipDecompressingEntity(final HttpEntity entity) {
            super(entity);
        }
		
		@Override
		public InputStream getContent()
				throws IOException, IllegalStateException {

			// the wrapped entity's getContent() decides about repeatability
			InputStream wrappedin = wrappedEntity.getContent();

			return new GZIPInputStream(wrappedin);
		}

		@Override
		public long getContentLength() {
			// length of ungzipped content is not known
			return -1;
		}
	}
	
}
