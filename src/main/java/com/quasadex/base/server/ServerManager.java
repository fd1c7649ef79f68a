/*
 * Single shared client that sends each remote seal, key, certificate and logging operation to a
 * fixed path under a configurable base URL, using one lazily created HttpHandler. getManager
 * stores the Android Context and base URL on the shared instance. Each service method then builds
 * an absolute URL from that base and sends the request in one of two ways: a GET whose query comes
 * from a UrlParam, or a POST carrying a form object. The JSON the handler returns goes to the
 * parse method of the matching response type. The certificate calls first sign a random string,
 * choosing the algorithm from the certificate container's type. shutdown and closeClient pass
 * teardown to that same handler.
 */
package com.quasadex.base.server;

import android.content.Context;
import android.util.Log;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.exception.CertDetachedContainerException;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SignException;
import com.quasadex.base.server.request.GetInstallByCertRequest;
import com.quasadex.base.server.request.GetInstallCodeRequest;
import com.quasadex.base.server.request.GetKeyAndSealRequest;
import com.quasadex.base.server.request.GetKeyRequest;
import com.quasadex.base.server.request.GetSealConfigRequest;
import com.quasadex.base.server.request.GetSealListRequest;
import com.quasadex.base.server.request.GetSealRequest;
import com.quasadex.base.server.request.GetSealStatusRequest;
import com.quasadex.base.server.request.InvalidSealRequest;
import com.quasadex.base.server.request.LogRequest;
import com.quasadex.base.server.request.LoginRequest;
import com.quasadex.base.server.request.ModifyPasswordRequest;
import com.quasadex.base.server.request.UrlParam;
import com.quasadex.base.server.request.VerifyCertRequest;
import com.quasadex.base.server.request.VerifySealDetailRequest;
import com.quasadex.base.server.request.VerifySealRequest;
import com.quasadex.base.server.response.GetInstallCodeResponse;
import com.quasadex.base.server.response.GetInvalidSealResponse;
import com.quasadex.base.server.response.GetKeyAndSealResponse;
import com.quasadex.base.server.response.GetKeyResponse;
import com.quasadex.base.server.response.GetRandomResponse;
import com.quasadex.base.server.response.GetSealConfigResponse;
import com.quasadex.base.server.response.GetSealListResponse;
import com.quasadex.base.server.response.GetSealResponse;
import com.quasadex.base.server.response.GetSealStatusResponse;
import com.quasadex.base.server.response.ModifyPasswordResponse;
import com.quasadex.base.server.response.VerifyCertResponse;
import com.quasadex.base.server.response.VerifySealDetailResponse;
import com.quasadex.base.server.response.VerifySealResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务管理类
 * 
 * 统一用于访问远程管理
 *
 */
public class ServerManager {
    
    /**
     * 访问服务的唯一实例
     */
    private static ServerManager manager = new ServerManager();
    
    // ////////////////////////////////////////////////////
    //
    // 服务器基础位置
    //
    // ////////////////////////////////////////////////////
    
    /**
     * 当前实例的存储环境
     */
    private Context context;
    
    public Context getContext() {
        return context;
    }
    
    /**
     * Reaches the handler only if called before getHandler first runs; once built, the handler
     * keeps the Context it was created with.
     */
    public void setContext(Context context) {
        this.context = context;
    }
    
    /**
     * 访问服务内容的地址
     */
    private String baseURL;
    
    public String getBaseUrl() {
        return baseURL;
    }
    
    /**
     * Takes effect on the next request, because getAbsoluteUrl reads it on every call. It is
     * stored as given, so a trailing slash produces a double slash before the service path.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseURL = baseUrl;
    }
    
    // ////////////////////////////////////////////////////
    //
    // 构造函数和连接
    //
    // ////////////////////////////////////////////////////
    
    /**
     * 访问数据的抽象类
     */
    private HttpHandler handler;
    
    /**
     * 构造函数
     */
    private ServerManager() {
    
    }
    
    /**
     * 获得访问数据的抽象类
     * 
     * @return HttpHandler 数据访问类
     */
    private HttpHandler getHandler() {
        // Built once, on first use, with the Context set at that moment, and reused afterwards.
        // shutdown and closeClient also create it if no request has run yet.
        if (handler == null) {
            handler = new HttpHandler(this.getContext());
        }
        return handler;
    }
    
    /**
     * 获得相对地址对应的绝对地址
     * 
     * @param relativeUrl
     *            相对于baseUrl的相对地址
     * @return String 完整的绝对地址
     */
    private String getAbsoluteUrl(String relativeUrl) {
        return this.getBaseUrl() + relativeUrl;
    }
    
    /**
     * 获得相对地址对应的绝对地址，并在后面添加参数
     * 
     * @param relativeUrl
     *            相对于baseUrl的相对地址
     * @param param
     *            添加在 url后面的参数
     * @return String 完整的绝对地址
     */
    private String getAbsoluteUrl(String relativeUrl, UrlParam param) throws UnsupportedEncodingException {
        // The query text comes from param.getParam(). For BasicUrlParam it already starts with "?"
        // or is empty, so an empty parameter set leaves the URL without a query.
        // UnsupportedEncodingException comes from that encoding step.
        return this.getBaseUrl() + relativeUrl + param.getParam();
    }
    
    /**
     * 打印调试信息
     * 
     * @param msg
     *            打印的信息
     */
    private void debug(String msg) {
        Log.d("ServerManager", msg);
    }
    
    /**
     * 关闭和服务器连接的连接对象
     */
    @SuppressWarnings("deprecation")
    public void shutdown() {
        getHandler().shutdownHttp();
    }
    
    /**
     * 完全关闭客户端
     */
    public void closeClient() {
        getHandler().closeClient();
    }
    
    // ////////////////////////////////////////////////////
    //
    // 服务器提供服务的定义
    //
    // ////////////////////////////////////////////////////
    
    // 开放平台对应的服务内容如下
    
    private static final String GET_KEY_AND_SEAL = "/getKeyAndSeal.do";
    
    /**
     * Each path starts with "/" and is appended directly to baseURL, so the base URL must end
     * without a slash.
     */
    private static final String GET_KEY = "/getKey.do";
    
    private static final String UNINSTALL = "/invalidSeal.do";
    
    private static final String GET_KEY_BY_CODE = "/msgCode.do";
    
    private static final String GET_SEAL_LIST = "/getSealList.do";
    
    private static final String GET_SEAL = "/getSeal.do";
    
    private static final String SET_PASSWORD = "/modifyKeyPass.do";
    
    private static final String GET_SEAL_STATUS = "/getSealStatus.do";
    
    private static final String GET_SEAL_CONFIG = "/getConfig.do";
    
    private static final String VERIFY_SEAL = "/verifySeal.do";
    
    private static final String VERIFY_SEAL_DETAIL = "/verifySealDetail.do";
    
    private static final String VERIFY_CERT = "/verifyCert.do";
    
    private static final String GET_RANDOM = "/getRandom.do";
    
    private static final String GET_INSTALL_BY_CERT = "/userCertCode.do";
    
    private static final String LOGIN = "/login.do";
    
    private static final String LOG_TO_SERVER = "/doLog.do";
    
    // ////////////////////////////////////////////////////
    //
    // 访问服务器数据的服务接口
    //
    // ////////////////////////////////////////////////////
    

    /**
     * 获得公私钥和印章接口
     * 
     * @param form
     *            由参数来确定是否是新申请的印章
     * @return GetKeyAndSealResponse 返回由服务器生成的公私钥和印章内容
     * @throws UnsupportedEncodingException
     * @throws ResponseDataException
     * @throws HttpException
     * @throws ServerResponseException
     */
    public GetKeyAndSealResponse getKeyAndSeal(GetKeyAndSealRequest form) throws UnsupportedEncodingException,
            ResponseDataException, HttpException, ServerResponseException {
        // The cast assumes the handler returned a JSONObject for this path; any other result type
        // fails with ClassCastException before parsing. getKey, invalidSeal, getSeal and
        // setPassword repeat the same GET, cast and parse steps.
        JSONObject obj = (JSONObject) this.getHandler().doGet(this.getAbsoluteUrl(ServerManager.GET_KEY_AND_SEAL, form));
        return GetKeyAndSealResponse.parse(obj);
    }
    
    /**
     * 获得公私钥接口
     * 
     * @param form
     *            由参数来确定是否是新申请的印章
     * @return GetKeyResponse 返回由服务器生成的公私钥内容
     */
    public GetKeyResponse getKey(GetKeyRequest form) throws UnsupportedEncodingException, ResponseDataException,
            HttpException, ServerResponseException {
        JSONObject obj = (JSONObject) this.getHandler().doGet(this.getAbsoluteUrl(ServerManager.GET_KEY, form));
        return GetKeyResponse.parse(obj);
    }
    
    /**
     * 印章失效、卸载印章的时候，在服务器端将该印章记录一下，使其失效
     * 
     * @param form
     *            输入印章的序列号和印章失效的时间
     */
    public GetInvalidSealResponse invalidSeal(InvalidSealRequest form) throws UnsupportedEncodingException,
            HttpException, ServerResponseException, ResponseDataException {
        JSONObject obj = (JSONObject) this.getHandler().doGet(this.getAbsoluteUrl(ServerManager.UNINSTALL, form));
        
        return GetInvalidSealResponse.parse(obj);
    }
    
    /**
     * 发送新签发的验证码或者找回密码的验证码
     * 
     * @param form
     *            由参数来确定是否是新申请的印章
     */
    public void getInstallCode(GetInstallCodeRequest form) throws UnsupportedEncodingException, HttpException,
            ServerResponseException, ResponseDataException {
        // Sent only for its effect on the server. The handler's result is discarded, so failure
        // shows up only as an exception.
        this.getHandler().doGet(this.getAbsoluteUrl(ServerManager.GET_KEY_BY_CODE, form));
    }
    
    /**
     * 获取随机数
     * 
     * @return GetRandomResponse 随机数
     * @throws ResponseDataException
     *             服务器返回数据无法解析
     * @throws HttpException
     *             http访问失败
     * @throws ServerResponseException
     *             服务器内部返回的错误
     */
    public GetRandomResponse getRandom() throws ResponseDataException, HttpException, ServerResponseException {
        // Takes no parameters, so it uses the one-argument getAbsoluteUrl and, unlike the
        // form-based GETs, declares no UnsupportedEncodingException.
        JSONObject obj = (JSONObject) this.getHandler().doGet(this.getAbsoluteUrl(ServerManager.GET_RANDOM));
        
        return GetRandomResponse.parse(obj);
    }
    
    /**
     * 获取安装激活码
     * 
     * 类似登陆，需要用证书来签名一段随机数
     * 
     * @param useCert
     *            待签名的证书
     * @param pwd
     *            密码
     * @param random
     *            由服务器产生的字符串，证书的数据
     * @return 获得相关的安装 密钥
     * @throws SignException
     *             签名出错
     * @throws CertDetachedContainerException
     *             证书不支持
     * @throws LoginException
     *             登录出错
     * @throws CertException
     *             生成签名出错
     * @throws HttpException
     *             http访问出错
     * @throws ServerResponseException
     * @throws ResponseDataException
     * @throws ConnectionException
     */
    public String getInstallCode(Cert useCert, String pwd, String random) throws SignException,
            CertDetachedContainerException, LoginException, CertException, HttpException, ServerResponseException,
            ResponseDataException, ConnectionException {
        // Collects the three values posted to the certificate install path: random, the Base64
        // certificate and the signature.
        GetInstallByCertRequest req = new GetInstallByCertRequest();
        
        // The signature stays empty when the container type is neither "RSA" nor "SM2", and the
        // request is still posted with that empty value.
        String signature = "";
        // The device is logged in with pwd only when it is not already logged in, so pwd is
        // ignored for a device that is already logged in. A failed login throws before any network
        // call.
        if (useCert.getContainer().getDevice().isLogined()) {
            if (useCert.getContainer().getType().equals("RSA")) {
                // Signs the bytes that String.getBytes() produces under the platform default
                // charset. RSA containers use SHA1WithRSA and SM2 containers use SM3WithSM2, and
                // the signature comes back as Base64.
                signature = useCert.createSigner("SHA1WithRSA").signB64(random.getBytes());
            } else if (useCert.getContainer().getType().equals("SM2")) {
                signature = useCert.createSigner("SM3WithSM2").signB64(random.getBytes());
            }
        } else {
            useCert.getContainer().getDevice().login(pwd);
            if (useCert.getContainer().getType().equals("RSA")) {
                signature = useCert.createSigner("SHA1WithRSA").signB64(random.getBytes());
            } else if (useCert.getContainer().getType().equals("SM2")) {
                signature = useCert.createSigner("SM3WithSM2").signB64(random.getBytes());
            }
        }
        Log.e("certGGGGGGGGG", useCert.getContainer().getType() + "++" + signature);
        req.setRandom(random);
        req.setSignCert(useCert.getCertB64());
        req.setSignature(signature);
        
        // Sent as a POST form rather than as query parameters. The reply must be a JSON object,
        // and only its install code is returned to the caller.
        JSONObject json = (JSONObject) this.getHandler().doPost(this.getAbsoluteUrl(ServerManager.GET_INSTALL_BY_CERT),
                req);
        GetInstallCodeResponse resp = GetInstallCodeResponse.parse(json);
        
        return resp.getInstallCode();
    }
    
    /**
     * 登录管理员用户账号
     * 
     * @param signCert
     *            用户的用户证书
     * @param random
     *            由服务器产生的随机字符串
     * @throws SignException
     *             签名出错
     * @throws CertDetachedContainerException
     *             输入签名证书不支持
     * @throws LoginException
     *             登录出错
     * @throws CertException
     *             证书出错
     * @throws HttpException
     *             http请求出错
     * @throws ServerResponseException
     *             服务器返回错误，内容参看errcode和errMsg
     * @throws ResponseDataException
     *             返回内容格式出错
     * @throws ConnectionException
     *             连接错误
     */
    public void login(Cert signCert, String random) throws SignException, CertDetachedContainerException, LoginException,
            CertException, HttpException, ServerResponseException, ResponseDataException, ConnectionException {
        
        // Unlike getInstallCode, this method neither checks nor performs device login and takes no
        // password, so any login the device needs must already have happened.
        LoginRequest request = new LoginRequest();
        // 生成签名
        Cert cert = signCert;
        
        String signature = "";
        if (cert.getContainer().getType().equals("RSA")) {
            signature = cert.createSigner("SHA1WithRSA").signB64(random.getBytes());
        } else if (cert.getContainer().getType().equals("SM2")) {
            signature = cert.createSigner("SM3WithSM2").signB64(random.getBytes());
        }
        Log.e("certGGGGGGGGG", cert.getContainer().getType() + "++" + signature);
        // Only the Base64 certificate and the signature are set on the request; random itself is
        // signed but not added.
        String signcerts = cert.getCertB64();
        request.setSignCert(signcerts);
        request.setSignature(signature);
        // The handler's result is not read; success is signalled only by the absence of an
        // exception.
        this.getHandler().doPost(this.getAbsoluteUrl(ServerManager.LOGIN), request);
    }
    
    /**
     * 日志记录到服务器
     * 
     * @param logRequestData
     *            日志内容
     */
    public void LogToServer(LogRequest logRequestData) throws HttpException, ServerResponseException,
            ResponseDataException {
        
        // Posts whatever fields the LogRequest form produces and ignores the handler's result.
        this.getHandler().doPost(this.getAbsoluteUrl(ServerManager.LOG_TO_SERVER), logRequestData);
    }
    
    /**
     * 返回印章列表数据
     * 
     * @param form
     *            请求参数
     * @return GetSealListResponse 印章列表
     * @throws UnsupportedEncodingException
     * @throws ResponseDataException
     * @throws HttpException
     * @throws ServerResponseException
     */
    public GetSealListResponse getSealList(GetSealListRequest form) throws UnsupportedEncodingException,
            ResponseDataException, HttpException, ServerResponseException {
        // Only this path is cast to JSONArray, so the list endpoint must answer with a top-level
        // JSON array.
        JSONArray arr = (JSONArray) this.getHandler()
                .doGet(this.getAbsoluteUrl(ServerManager.GET_SEAL_LIST, form));
        return GetSealListResponse.parse(arr);
    }
    
    /**
     * 返回图片格式的印章
     * 
     * @param form
     *            要获得印章的 SN
     * @return GetSealResponse 返回的印章内容
     * @throws HttpException
     * @throws ServerResponseException
     * @throws ResponseDataException
     * @throws IOException
     */
    public GetSealResponse getSeal(GetSealRequest form) throws HttpException, ServerResponseException,
            ResponseDataException, IOException {
        JSONObject obj = (JSONObject) this.getHandler().doGet(this.getAbsoluteUrl(ServerManager.GET_SEAL, form));
        
        return GetSealResponse.parse(obj);
    }
    
    /**
     * 修改印章密码
     * 
     * @param form
     *            依次为：dn:印章搜索条件 oldPassword：旧密码 newPassword：新密码
     */
    public ModifyPasswordResponse setPassword(ModifyPasswordRequest form) throws UnsupportedEncodingException,
            HttpException, ServerResponseException, ResponseDataException {
        JSONObject obj = (JSONObject) this.getHandler().doGet(this.getAbsoluteUrl(ServerManager.SET_PASSWORD, form));
        
        return ModifyPasswordResponse.parse(obj);
    }
    
    // ////////////////////////////////////////////////////
    //
    // 资源标准方式
    //
    // ////////////////////////////////////////////////////
    /**
     * 获取印章状态
     * 
     * @param form
     *            印章URI
     * @return 印章状态
     * @throws HttpException
     * @throws ServerResponseException
     * @throws ResponseDataException
     * @throws IOException
     */
    
    public GetSealStatusResponse getSealStatus(GetSealStatusRequest form) throws HttpException, ServerResponseException,
            ResponseDataException, IOException {
        try {
            // Instead of casting, this re-parses the text of whatever the handler returned, so a
            // JSONObject and a JSON-object string both work. A JSONException from that parse is
            // rethrown as ServerResponseException with code 2.
            Object obj = this.getHandler().doGet(this.getAbsoluteUrl(ServerManager.GET_SEAL_STATUS,
                    form));
            JSONObject json = new JSONObject(obj.toString());
            return GetSealStatusResponse.parse(json);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ServerResponseException(2, "解析JSON数据失败");
        }
        
    }
    
    /**
     * 获取印章配置
     * 
     * @param form
     *            印章URI
     * @return 印章配置
     * @throws HttpException
     * @throws ServerResponseException
     * @throws ResponseDataException
     * @throws IOException
     */
    public GetSealConfigResponse getSealConfig(GetSealConfigRequest form) throws HttpException, ServerResponseException,
            ResponseDataException, IOException {
        try {
            // Uses the same re-parse-from-text approach and code-2 error mapping as getSealStatus.
            Object obj = this.getHandler()
                    .doGet(this.getAbsoluteUrl(ServerManager.GET_SEAL_CONFIG, form));
            JSONObject json = new JSONObject(obj.toString());
            return GetSealConfigResponse.parse(json);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ServerResponseException(2, "解析JSON数据失败");
        }
    }
    
    /**
     * 验证印章
     * 
     * @param form
     * @return
     * @throws ResponseDataException
     * @throws HttpException
     * @throws ServerResponseException
     */
    public VerifySealResponse verifySeal(VerifySealRequest form) throws ResponseDataException, HttpException,
            ServerResponseException {
        // Posted as a form; VerifySealRequest supplies the seal, time and caller-chosen type
        // fields.
        JSONObject obj = (JSONObject) this.getHandler().doPost(this.getAbsoluteUrl(ServerManager.VERIFY_SEAL), form);
        
        return VerifySealResponse.parse(obj);
    }
    
    /**
     * 验证印章细节
     * 
     * @param form
     * @return
     * @throws ResponseDataException
     * @throws HttpException
     * @throws ServerResponseException
     */
    public VerifySealDetailResponse verifySealDetail(VerifySealDetailRequest form) throws ResponseDataException,
            HttpException, ServerResponseException {
        // VerifySealDetailRequest adds a constant type field itself, so callers set only seal,
        // time and items.
        JSONObject obj = (JSONObject) this.getHandler().doPost(this.getAbsoluteUrl(ServerManager.VERIFY_SEAL_DETAIL),
                form);
        return VerifySealDetailResponse.parse(obj);
    }
    
    /**
     * 验证证书
     * 
     * @param form
     * @return
     * @throws ResponseDataException
     * @throws HttpException
     * @throws ServerResponseException
     */
    public VerifyCertResponse verifyCert(VerifyCertRequest form) throws ResponseDataException, HttpException,
            ServerResponseException {
        JSONObject obj = (JSONObject) this.getHandler().doPost(this.getAbsoluteUrl(ServerManager.VERIFY_CERT), form);
        
        return VerifyCertResponse.parse(obj);
    }
    
    /**
     * 获得服务管理的唯一实例
     * 
     * @param baseUrl
     *            基本服务的站点URL，例如 http://server.example:8080/app-server
     * @return ServerManager 服务管理器
     */
    public static ServerManager getManager(Context context, String baseUrl) {
        // Each call overwrites the context and base URL on the one shared instance, so every
        // holder sees the latest values. The handler still keeps the Context from when it was
        // first created.
        manager.setContext(context);
        manager.setBaseUrl(baseUrl);
        return manager;
    }
    
    /**
     * 自动登陆接口
     */
    interface AutoLoginAction<T, R> {
        /**
         * Generic action that turns a request of type T into a result of type R and may throw any
         * Exception.
         */
        public R doAction(T request) throws Exception;
    }
}
