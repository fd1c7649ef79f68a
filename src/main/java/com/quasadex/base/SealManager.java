/*
 * Connects the device's crypto provider with a remote seal server so seals bound to signing
 * certificates can be listed, installed, verified and revoked. Most methods first initialize the
 * shared ProviderManager from the crypto.xml asset if it is not yet initialized. They then branch
 * on ConfigManager.getSealEdition(): edition 1 reads and writes seal data stored on the
 * certificate's own device, and other editions fetch seals from the server using an id taken from
 * the certificate. Server URLs come from ConfigManager keys or from an explicit argument, and
 * calls that need a session go through loginService first. The two parser-list lookups share one
 * static list of parsed seals across every instance, so a serial number fetched once is not
 * requested again.
 */
package com.quasadex.base;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.exception.CertDetachedContainerException;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.util.SysInfo;
import com.quasadex.base.server.HttpException;
import com.quasadex.base.server.ResponseDataException;
import com.quasadex.base.server.ServerManager;
import com.quasadex.base.server.ServerResponseException;
import com.quasadex.base.server.request.GetInstallCodeRequest;
import com.quasadex.base.server.request.GetKeyAndSealRequest;
import com.quasadex.base.server.request.GetKeyRequest;
import com.quasadex.base.server.request.GetSealListRequest;
import com.quasadex.base.server.request.GetSealRequest;
import com.quasadex.base.server.request.GetSealStatusRequest;
import com.quasadex.base.server.request.InvalidSealRequest;
import com.quasadex.base.server.request.LogRequest;
import com.quasadex.base.server.request.ModifyPasswordRequest;
import com.quasadex.base.server.request.VerifySealRequest;
import com.quasadex.base.server.response.GetInvalidSealResponse;
import com.quasadex.base.server.response.GetKeyAndSealResponse;
import com.quasadex.base.server.response.GetKeyResponse;
import com.quasadex.base.server.response.GetSealListResponse;
import com.quasadex.base.server.response.GetSealResponse;
import com.quasadex.base.server.response.GetSealStatusResponse;
import com.quasadex.base.server.response.ModifyPasswordResponse;
import com.quasadex.base.server.response.SealListInfo;
import com.quasadex.base.server.response.VerifySealResponse;
import com.quasadex.seseal.AesUtils;
import com.quasadex.seseal.ISealParser;
import com.quasadex.seseal.SESealParseFactory;
import com.quasadex.seseal.SealInfo;
import com.quasadex.seseal.tx.seal.TXSealUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org3.bouncycastle.util.encoders.Base64;

/**
 * 印章类中间件管理器
 *
 */
public class SealManager {
    /**
     * 上下文
     */
    private Context context;

    /**
     * 配置管理
     */
    private ConfigManager config;

    /**
     * 服务端返回私钥加密
     */
    private final String PASSWORD_PRIVATE_KEY = "YOUR_PASSWORD_KEY";
    /**
     * 缓存
     */
    private static ArrayList<ISealParser> temp = new ArrayList<ISealParser>();

    /**
     * Stores the context, builds the ConfigManager, and decides where new file-based certificate
     * devices are written. The field initializer sets sealPosition to SDCard, and this constructor
     * changes it to Memory when external storage is not mounted.
     */
    public SealManager(Context context) {
        this.context = context;
        //初始化配置管理
        this.config = new ConfigManager(context);

        //如果没有SD卡，写文件到内存
        String SDCardStatus = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED, such as removed or mounted read-only, counts as no
        // SD card. Field initializers run before this body, so the sealPosition declaration
        // further down does not undo the assignment made here.
        if (!SDCardStatus.equals(Environment.MEDIA_MOUNTED)) {
            this.sealPosition = ProviderManager.FileDevicePosition.Memory;
        }
    }

    /**
     * 读取印章列表
     * 如果证书都没有，则返回size()==0的列表
     *
     * @return 印章列表
     * @throws CryptoException
     * @throws IOException
     * @throws ServerResponseException
     * @throws ResponseDataException
     * @throws HttpException
     */

    public List<SealInfo> getSealList() throws CryptoException, IOException,
            ServerResponseException, ResponseDataException, HttpException {
        // Collects seals for every signing certificate the provider exposes. With zero
        // certificates the loop never runs and an empty list is returned, not null.
        List<SealInfo> result = new ArrayList<>();
        //需要中间件管理器
        ProviderManager manager = ProviderManager.Factory
                .getInstance(context);

        // 加载配置文件，并且初始化中间件管理器
        if (!manager.isInited()) {
            // The manager comes from the factory for this context. Only when isInited reports
            // false are crypto.xml and its providers loaded, added, initialized and given the
            // context, in that order; later calls go straight to using the manager.
            CryptoConfig cryptoConfig = CryptoConfigFactory.getInstance(
                    context).create(context,
                    context.getAssets().open("crypto.xml"));
            List<Provider> providers = cryptoConfig.createProviders();
            manager.addProviders(providers);
            manager.initialize();
            manager.setContext(context);
        }

        // 获取所有个人证书
        int certCount = manager.getSignCertCount();

        List<SealInfo> sealInfoList = new ArrayList<SealInfo>();

        if (certCount != 0) {
            // 遍历所有个人证书
            for (int i = 0; i < certCount; i++) {
                //获取个人证书
                Cert cert = manager.getSignCert(i);
                // Edition 1 keeps seals as named data entries on the certificate's device. Each
                // entry name is split on dots and only the part before the first dot is used, so
                // "abc.seal" is read as "abc", a name without a dot is used whole, and any entry
                // whose stem is soConfig is skipped as configuration.
                if (ConfigManager.getSealEdition()==1) {
                    //获取所有印章
                    String[] list = cert.getContainer().getDevice().enumData();

                    //遍历所有印章
                    for (int j = 0; j < list.length; j++) {
                        //跳过配置数据
                        if (!list[j].split("\\.")[0].equals("soConfig")) {
                            // Stored bytes are decoded as UTF-8, and that text is what the parser
                            // receives. Every edition-1 branch in this class reads entries the
                            // same way.
                            String sealstr=new String(cert.getContainer().getDevice().readData(list[j].split("\\.")[0]),"utf-8");
                            SealInfo seal = new TXSealUtil().parseSeal(sealstr);
                            result.add(seal);
                        }
                    }
                }else {
                    // Any edition other than 1 takes the server route. Here each certificate first
                    // logs in to the configured net server before its seals are requested, which
                    // getSealListByCert does not do by itself.
                    loginService(cert,config.getLocalKeyValue("android.seal.net.server.url"));
                    List<SealInfo> info=getServerSealByCert(cert);
                    // Server seals for each certificate are appended in certificate order into one
                    // combined list.
                    result.addAll(info);
                }
            }
        }
        return result;
    }

    /**
     * 获取列表
     *
     * @param cert 证书
     * @return 印章列表
     * @throws CryptoException
     * @throws IOException
     * @throws ServerResponseException
     * @throws ResponseDataException
     * @throws HttpException
     */
    public List<SealInfo> getSealListByCert(Cert cert) throws CryptoException,
            IOException, ServerResponseException, ResponseDataException,
            HttpException {
        // Same device-or-server choice as getSealList, but for one certificate and without a
        // login. On the server route, the list allocated here is replaced by the one
        // getServerSealByCert builds.
        List<SealInfo> result = new ArrayList<SealInfo>();

        //需要中间件管理器
        ProviderManager manager = ProviderManager.Factory
                .getInstance(context);

        // 加载配置文件，并且初始化中间件管理器
        if (!manager.isInited()) {
            CryptoConfig cryptoConfig = CryptoConfigFactory.getInstance(
                    context).create(context,
                    context.getAssets().open("crypto.xml"));
            List<Provider> providers = cryptoConfig.createProviders();
            manager.addProviders(providers);
            manager.initialize();
            manager.setContext(context);
        }

        // The edition value is read from ConfigManager on each call, so the branch taken follows
        // the current configuration rather than anything stored in this instance.
        if (ConfigManager.getSealEdition()==1) {
            //获取所有印章
            String[] list = cert.getContainer().getDevice().enumData();
            //遍历所有印章
            for (int j = 0; j < list.length; j++) {
                //跳过配置数据
                if (!list[j].split("\\.")[0].equals("soConfig")) {
                    String sealstr=new String(cert.getContainer().getDevice().readData(list[j].split("\\.")[0]),"utf-8");
                    SealInfo seal = new TXSealUtil().parseSeal(sealstr);
                    result.add(seal);
                }
            }
        }else {
            result=getServerSealByCert(cert);
        }

        return result;
    }

    /**
     * Overload that sends the server lookup to sealServerURL instead of the configured net server
     * URL. The edition-1 device path ignores the URL entirely.
     */
    public List<SealInfo> getSealListByCert(Cert cert,String sealServerURL) throws CryptoException,
            IOException, ServerResponseException, ResponseDataException,
            HttpException {
        List<SealInfo> result = new ArrayList<SealInfo>();

        //需要中间件管理器
        ProviderManager manager = ProviderManager.Factory
                .getInstance(context);

        // 加载配置文件，并且初始化中间件管理器
        if (!manager.isInited()) {
            CryptoConfig cryptoConfig = CryptoConfigFactory.getInstance(
                    context).create(context,
                    context.getAssets().open("crypto.xml"));
            List<Provider> providers = cryptoConfig.createProviders();
            manager.addProviders(providers);
            manager.initialize();
            manager.setContext(context);
        }

        if (ConfigManager.getSealEdition()==1) {
            //获取所有印章
            String[] list = cert.getContainer().getDevice().enumData();
            //遍历所有印章
            for (int j = 0; j < list.length; j++) {
                //跳过配置数据
                if (!list[j].split("\\.")[0].equals("soConfig")) {
                    String sealstr=new String(cert.getContainer().getDevice().readData(list[j].split("\\.")[0]),"utf-8");
                    SealInfo seal = new TXSealUtil().parseSeal(sealstr);
                    result.add(seal);
                }
            }
        }else {
            result=getServerSealByCert(cert,sealServerURL);
        }

        return result;
    }


    /**
     * 获取印章解析器列表
     *
     * @param cert
     * @return
     * @throws CryptoException
     * @throws IOException
     * @throws ServerResponseException
     * @throws ResponseDataException
     * @throws HttpException
     * @throws Exception
     */
    public List<ISealParser> getSealParserListByCert(Cert cert)
            throws CryptoException, IOException, ServerResponseException,
            ResponseDataException, HttpException, Exception {
        // Returns ISealParser objects instead of SealInfo. Edition-1 entries are handed to
        // SESealParseFactory, which chooses a parser for the seal text, while the server route
        // goes through the cached lookup in getServerSealParserByCert.
        List<ISealParser> result = new ArrayList<ISealParser>();

        //需要中间件管理器
        ProviderManager manager = ProviderManager.Factory
                .getInstance(context);

        // 加载配置文件，并且初始化中间件管理器
        if (!manager.isInited()) {
            CryptoConfig cryptoConfig = CryptoConfigFactory.getInstance(
                    context).create(context,
                    context.getAssets().open("crypto.xml"));
            List<Provider> providers = cryptoConfig.createProviders();
            manager.addProviders(providers);
            manager.initialize();
            manager.setContext(context);
        }
        if (ConfigManager.getSealEdition()==1) {
            //获取所有印章
            String[] list = cert.getContainer().getDevice().enumData();
            //遍历所有印章
            for (int j = 0; j < list.length; j++) {
                //跳过配置数据
                if (!list[j].split("\\.")[0].equals("soConfig")) {
                    String sealstr=new String(cert.getContainer().getDevice().readData(list[j].split("\\.")[0]),"utf-8");
                    // The factory receives the same UTF-8 text that the SealInfo variants give to
                    // TXSealUtil.parseSeal.
                    ISealParser parser = SESealParseFactory.getInstance(sealstr);
                    result.add(parser);
                }
            }
        }else {
            result=getServerSealParserByCert(cert);
        }

        return result;
    }
    /**
     * Same as the single-argument version except that the server route queries sealServerURL.
     * Parsers already in the static cache are reused no matter which server URL first produced
     * them.
     */
    public List<ISealParser> getSealParserListByCert(Cert cert,String sealServerURL)
            throws CryptoException, IOException, ServerResponseException,
            ResponseDataException, HttpException, Exception {
        List<ISealParser> result = new ArrayList<ISealParser>();

        //需要中间件管理器
        ProviderManager manager = ProviderManager.Factory
                .getInstance(context);

        // 加载配置文件，并且初始化中间件管理器
        if (!manager.isInited()) {
            CryptoConfig cryptoConfig = CryptoConfigFactory.getInstance(
                    context).create(context,
                    context.getAssets().open("crypto.xml"));
            List<Provider> providers = cryptoConfig.createProviders();
            manager.addProviders(providers);
            manager.initialize();
            manager.setContext(context);
        }
        if (ConfigManager.getSealEdition()==1) {
            //获取所有印章
            String[] list = cert.getContainer().getDevice().enumData();
            //遍历所有印章
            for (int j = 0; j < list.length; j++) {
                //跳过配置数据
                if (!list[j].split("\\.")[0].equals("soConfig")) {
                    String sealstr=new String(cert.getContainer().getDevice().readData(list[j].split("\\.")[0]),"utf-8");
                    ISealParser parser = SESealParseFactory.getInstance(sealstr);
                    result.add(parser);
                }
            }
        }else {
            result=getServerSealParserByCert(cert,sealServerURL);
        }

        return result;
    }

    /**
     * 获取印章状态
     * (服务器上的状态)
     *
     * @param sealId
     * @param time
     * @return 印章状态
     * @throws HttpException
     * @throws ServerResponseException
     * @throws ResponseDataException
     * @throws IOException
     */
    public int getSealStatusInSealServer(String sealId, long time)
            throws HttpException, ServerResponseException,
            ResponseDataException, IOException, Exception {

        // Asks the configured net server for one seal's status at a given moment and returns the
        // status string converted to an int.
        GetSealStatusRequest request = new GetSealStatusRequest();
        request.setSealSN(sealId);
        // time is in milliseconds and is sent as whole seconds by integer division; for example,
        // 5000123 ms becomes "5000".
        request.setTime("" + time / 1000);

        ServerManager sManager = ServerManager.getManager(context,
                config.getLocalKeyValue("android.seal.net.server.url"));
        //执行方法
        GetSealStatusResponse ret = sManager.getSealStatus(request);

        //截取状态字符串的值
        String str = ret.getStatus();
        // A status that is not a plain decimal integer makes parseInt throw NumberFormatException,
        // which propagates to the caller.
        int status = Integer.parseInt(str);
        return status;
    }

    /**
     * 获取印章列表
     *
     * @param cert
     * @return
     * @throws ServerResponseException
     * @throws ResponseDataException
     * @throws HttpException
     * @throws IOException
     * @throws Exception
     */
    private List<ISealParser> getServerSealParserByCert(Cert cert) throws ServerResponseException, ResponseDataException, HttpException, IOException, Exception {
        // Requests the certificate's seal list from the configured net server, keeps only entries
        // with status "1", and returns one parser per kept seal, reusing cached parsers where
        // possible.
        ServerManager sManager = ServerManager
                .getManager(context, config.getLocalKeyValue("android.seal.net.server.url"));

        GetSealListRequest getSealListRequest = new GetSealListRequest();
        // The certificate id sent to the server is the longer of the subject's first GIVENNAME and
        // first CN items, with CN chosen when the lengths are equal. For example, GIVENNAME "ab"
        // with CN "abcd" gives "abcd".
        String g = cert.getSubjectDN().getItem("GIVENNAME", 0);
        String cn = cert.getSubjectDN().getItem("CN", 0);
        String s = "";
        if (g.length() > cn.length())
            s = g;
        else
            s = cn;
        getSealListRequest.setCertId(s);

        GetSealListResponse sealList = sManager
                .getSealList(getSealListRequest);

        List<SealListInfo> list = sealList.getSealList();

        //结果数据列表
        List<ISealParser> info = new ArrayList<ISealParser>();
        // isExit records whether the current serial number was found in the static cache. It is
        // reset for each list entry so a hit on one seal does not carry over to the next.
        boolean isExit = false;
        //遍历印章
        for (int i = 0; i < list.size(); i++) {
            // Entries whose status is anything other than "1" are left out of the result and never
            // fetched.
            isExit = false;
            //判断印章的有效性
            if (list.get(i).getSealStatus().equals("1")) {
                //判断缓存的印章
                for (int j = 0; j < temp.size(); j++) {
                    // Searches the shared cache linearly by serial number. The first parser whose
                    // getSerialNumber equals the listed SN is reused, and no getSeal request is
                    // sent for that seal.
                    if (list.get(i).getSealSN().equals(temp.get(j).getSerialNumber())) {
                        info.add(temp.get(j));
                        isExit = true;
                        break;
                    }
                }
                // On a cache miss, the full seal is requested by serial number and parsed. The
                // parser goes into both the result and the static cache, so later calls from any
                // SealManager instance find it.
                if (isExit == false) {
                    //执行请求印章
                    GetSealRequest getSealRequest = new GetSealRequest();
                    getSealRequest.setSealSN(list.get(i).getSealSN());
                    GetSealResponse sealResponse = sManager.getSeal(getSealRequest);

                    //解析印章
                    ISealParser p = SESealParseFactory.getInstance(sealResponse.getSealInfo());
                    info.add(p);
                    temp.add(p);
                }
            }
        }

        return info;
    }

    /**
     * 获取印章列表
     *
     * @param cert
     * @return
     * @throws ServerResponseException
     * @throws ResponseDataException
     * @throws HttpException
     * @throws IOException
     * @throws Exception
     */
    private List<ISealParser> getServerSealParserByCert(Cert cert,String sealServerURL) throws ServerResponseException, ResponseDataException, HttpException, IOException, Exception {
        // Same as the configured-URL variant but aimed at sealServerURL. Both variants share the
        // cache, because it is matched only by serial number.
        ServerManager sManager = ServerManager
                .getManager(context, sealServerURL);

        GetSealListRequest getSealListRequest = new GetSealListRequest();
        String g = cert.getSubjectDN().getItem("GIVENNAME", 0);
        String cn = cert.getSubjectDN().getItem("CN", 0);
        String s = "";
        if (g.length() > cn.length())
            s = g;
        else
            s = cn;
        getSealListRequest.setCertId(s);

        GetSealListResponse sealList = sManager
                .getSealList(getSealListRequest);

        List<SealListInfo> list = sealList.getSealList();

        //结果数据列表
        List<ISealParser> info = new ArrayList<ISealParser>();
        boolean isExit = false;
        //遍历印章
        for (int i = 0; i < list.size(); i++) {
            isExit = false;
            //判断印章的有效性
            if (list.get(i).getSealStatus().equals("1")) {
                //判断缓存的印章
                for (int j = 0; j < temp.size(); j++) {
                    if (list.get(i).getSealSN().equals(temp.get(j).getSerialNumber())) {
                        info.add(temp.get(j));
                        isExit = true;
                        break;
                    }
                }
                if (isExit == false) {
                    //执行请求印章
                    GetSealRequest getSealRequest = new GetSealRequest();
                    getSealRequest.setSealSN(list.get(i).getSealSN());
                    GetSealResponse sealResponse = sManager.getSeal(getSealRequest);

                    //解析印章
                    ISealParser p = SESealParseFactory.getInstance(sealResponse.getSealInfo());
                    info.add(p);
                    temp.add(p);
                }
            }
        }

        return info;
    }

    /**
     * 登录服务端
     *
     * @param cert
     * @throws ServerResponseException
     * @throws ResponseDataException
     * @throws HttpException
     * @throws CryptoException
     */
    public void loginService(Cert cert, String serverURL)
            throws ServerResponseException, ResponseDataException,
            HttpException, CryptoException {
        // Gets a fresh random string from the server at serverURL and passes it with the
        // certificate to login, so each login uses the random value just issued.
        ServerManager sManager = ServerManager
                .getManager(context, serverURL);
        String random = sManager.getRandom().getRandomString();
        sManager.login(cert, random);
    }


    /**
     * 把日志信息发送到服务端
     *
     * @param logRequestData
     * @throws HttpException
     * @throws ServerResponseException
     * @throws ResponseDataException
     */
    public void logToSealServer(LogRequest logRequestData)
            throws HttpException, ServerResponseException,
            ResponseDataException {
        // Forwards the log request unchanged to the configured net server.
        ServerManager sManager = ServerManager
                .getManager(context, config.getLocalKeyValue("android.seal.net.server.url"));

        sManager.LogToServer(logRequestData);
    }

    /**
     * 传入印章的base64字符串到服务端，服务端验证
     *
     * @param sealBase64 印章base64字符串
     * @param formatType 印章类型
     * @param time       系统时间
     * @throws ResponseDataException
     * @throws HttpException
     * @throws ServerResponseException
     */
    public void verifySealInServer(String sealBase64, int formatType, Date time) throws ResponseDataException, HttpException, ServerResponseException {
        //请求验章
        VerifySealRequest sealRequest = new VerifySealRequest();
        // Sends the base64 seal, its format type and the time in whole seconds, all as decimal
        // strings. For example, formatType 2 becomes "2" and a Date of 7000 ms becomes "7".
        sealRequest.setSeal(sealBase64);
        sealRequest.setType("" + formatType);
        sealRequest.setTime("" + time.getTime() / 1000);

        ServerManager sManager = ServerManager.getManager(context, config.getLocalKeyValue("android.seal.net.server.url"));

        VerifySealResponse verifySealResponse = sManager.verifySeal(sealRequest);

        // Only code "0" counts as success. Any other code becomes a ResponseDataException carrying
        // the server's message, so the method returns normally only when the server accepts the
        // seal.
        if (!verifySealResponse.getCode().equals("0"))
            throw new ResponseDataException(verifySealResponse.getMsg());
    }

    /**
     * 获取服务端的印章
     *
     * @param cert 证书
     * @return 印章列表
     * @throws ServerResponseException
     * @throws ResponseDataException
     * @throws HttpException
     * @throws IOException
     */
    private List<SealInfo> getServerSealByCert(Cert cert) throws ServerResponseException, ResponseDataException, HttpException, IOException {
        // Uncached counterpart that returns SealInfo built by TXSealUtil. Every seal with status
        // "1" costs one getSeal request on every call, and the certificate id uses the same
        // longer-of rule with CN on equal lengths.
        ServerManager sManager = ServerManager
                .getManager(context, config.getLocalKeyValue("android.seal.net.server.url"));

        GetSealListRequest getSealListRequest = new GetSealListRequest();
        String g = cert.getSubjectDN().getItem("GIVENNAME", 0);
        String cn = cert.getSubjectDN().getItem("CN", 0);
        String s = "";
        if (g.length() > cn.length())
            s = g;
        else
            s = cn;
        getSealListRequest.setCertId(s);

        GetSealListResponse sealList = sManager
                .getSealList(getSealListRequest);

        List<SealListInfo> list = sealList.getSealList();

        //结果数据列表
        List<SealInfo> info = new ArrayList<SealInfo>();
        //遍历印章
        for (int i = 0; i < list.size(); i++) {
            //判断印章的有效性
            if (list.get(i).getSealStatus().equals("1")) {
                //执行请求印章
                GetSealRequest getSealRequest = new GetSealRequest();
                getSealRequest.setSealSN(list.get(i).getSealSN());
                GetSealResponse sealResponse = sManager.getSeal(getSealRequest);

                //解析印章
                SealInfo seal = new TXSealUtil().parseSeal(sealResponse.getSealInfo());
                // Seals are added in the order the server listed them, so result order follows the
                // server's list rather than any local sorting.
                info.add(seal);
            }
        }
        return info;
    }

    /**
     * 获取印章申请码(服务端)
     *
     * @param phone 电话号码(手机)
     * @throws ServerResponseException
     * @throws ResponseDataException
     * @throws HttpException
     * @throws IOException
     */
    public void getInstallCode(String phone) throws ServerResponseException, ResponseDataException, HttpException, IOException {
        // Asks the configured net server to issue an application code for the phone number. This
        // method does not use the response.
        ServerManager sManager = ServerManager
                .getManager(context, config.getLocalKeyValue("android.seal.net.server.url"));

        GetInstallCodeRequest request = new GetInstallCodeRequest();
        request.setPhone(phone);
        sManager.getInstallCode(request);
    }

    /**
     * 获取印章申请码(服务端)
     *
     * @param cert
     * @param pwd  证书密码
     * @return 应用序列号(申请码)
     * @throws ServerResponseException
     * @throws ResponseDataException
     * @throws HttpException
     * @throws IOException
     */
    public String getInstallCodeByCert(Cert cert, String pwd) throws ServerResponseException, ResponseDataException, HttpException, IOException, LoginException, CertDetachedContainerException, ConnectionException, SignException, CertException {
        // Gets a fresh server random and passes it, with the certificate and its password, to the
        // server's getInstallCode. The application code string that call returns is returned to
        // the caller.
        ServerManager sManager = ServerManager
                .getManager(context, config.getLocalKeyValue("android.seal.net.server.url"));
        //获取随机数
        String random = sManager.getRandom().getRandomString();

        return sManager.getInstallCode(cert, pwd, random);
    }

    /**
     * 获取指定中心的服务端的印章
     *
     * @param cert 证书
     * @return 印章列表
     * @throws ServerResponseException
     * @throws ResponseDataException
     * @throws HttpException
     * @throws IOException
     */
    private List<SealInfo> getServerSealByCert(Cert cert, String sealServerURL) throws ServerResponseException, ResponseDataException, HttpException, IOException {
        // Same as the configured-URL version of getServerSealByCert, except that every request
        // goes to sealServerURL.
        ServerManager sManager = ServerManager
                .getManager(context, sealServerURL);

        GetSealListRequest getSealListRequest = new GetSealListRequest();
        String g = cert.getSubjectDN().getItem("GIVENNAME", 0);
        String cn = cert.getSubjectDN().getItem("CN", 0);
        String s = "";
        if (g.length() > cn.length())
            s = g;
        else
            s = cn;
        getSealListRequest.setCertId(s);

        GetSealListResponse sealList = sManager
                .getSealList(getSealListRequest);

        List<SealListInfo> list = sealList.getSealList();

        //结果数据列表
        List<SealInfo> info = new ArrayList<SealInfo>();
        //遍历印章
        for (int i = 0; i < list.size(); i++) {
            //判断印章的有效性
            if (list.get(i).getSealStatus().equals("1")) {
                //执行请求印章
                GetSealRequest getSealRequest = new GetSealRequest();
                getSealRequest.setSealSN(list.get(i).getSealSN());
                GetSealResponse sealResponse = sManager.getSeal(getSealRequest);

                //解析印章
                SealInfo seal = new TXSealUtil().parseSeal(sealResponse.getSealInfo());
                info.add(seal);
            }
        }
        return info;
    }

    /**
     * Storage location for certificate devices created by installSeal and
     * setCertPasswordToService. Although declared here, it is initialized before the constructor
     * body runs, and the constructor may change it to Memory.
     */
    private ProviderManager.FileDevicePosition sealPosition = ProviderManager.FileDevicePosition.SDCard;

    /**
     * 安装印章
     *
     * @param requestSN 印章申请码
     * @throws ResponseDataException
     * @throws HttpException
     * @throws ServerResponseException
     * @throws DeviceException
     * @throws CryptoException
     */
    public void installSeal(String requestSN) throws ResponseDataException, HttpException, ServerResponseException, DeviceException, CryptoException, IOException {
        // Edition 1 contacts the register server and any other edition the net server. The steps
        // are: initialize the provider manager, request key material with the application code and
        // this device's id, choose the container password, format any existing signing device with
        // the same subject, create a BKS file device from the base64 key, then log in to it by
        // name.
        ServerManager sManager = ServerManager
                .getManager(context,
                        ConfigManager.getSealEdition()==1?
                                config.getLocalKeyValue("android.seal.register.server.url"):
                                config.getLocalKeyValue("android.seal.net.server.url"));

        ProviderManager providerManager =ProviderManager.Factory.getInstance(context);

        // 加载配置文件，并且初始化中间件管理器
        if (!providerManager.isInited()) {
            CryptoConfig cryptoConfig = CryptoConfigFactory.getInstance(context)
                    .create(context, context.getAssets().open("crypto.xml"));
            List<Provider> providers = cryptoConfig.createProviders();
            providerManager.addProviders(providers);
            providerManager.initialize();
            providerManager.setContext(context);
        }

        if (config.getSealEdition()==1) {
            //请求印章
            GetKeyAndSealRequest request = new GetKeyAndSealRequest();
            request.setCode(requestSN);
            request.setDeviceID(SysInfo.getDeviceId(context));
            // Edition 1 asks for the key and the seals together. An empty key or certificate CN
            // aborts with ResponseDataException before anything local is changed.
            GetKeyAndSealResponse res = sManager.getKeyAndSeal(request);

            if (res.getKey().isEmpty() || res.getCertCN().isEmpty()) {
                throw new ResponseDataException("服务器返回证书数据错误，无法安装签章");
            }
            // The container password starts as a fixed default and is replaced by the
            // AES-decrypted server password when the response carries one. The same passwd is used
            // both to create the device and to log in to it.
            String passwd = "123456";
            if (!res.getPassword().isEmpty()) {
                passwd = AesUtils.decrypttoStr(res.getPassword(), PASSWORD_PRIVATE_KEY);
            }

            //删除本地证书的容器
            List<Cert> certList = providerManager.getCerts();

            // Looks for one existing signing certificate whose subject matches the returned
            // CertCN, taking the longer of CN and GIVENNAME (GIVENNAME when equal, unlike the
            // server lookups). The first match has its device formatted with the default password
            // and CertCN as the name, then the loop stops; non-signing certificates are never
            // formatted.
            if (certList != null) {
                for (Cert localCert : certList) {
                    //比对多个证书
                    //证书主体
                    String cn = localCert.getSubjectDN().getItem("CN", 0);
                    String gn = localCert.getSubjectDN().getItem("GIVENNAME", 0);
                    String uniqCN;
                    if (cn.length() > gn.length()) {
                        uniqCN = cn;
                    } else
                        uniqCN = gn;
                    if (localCert.isSignCert() && uniqCN.equals(res.getCertCN())) {
                        //有主体相同的则清空
                        Device certDev = localCert.getContainer().getDevice();
                        certDev.format("123456", res.getCertCN());
                        break;
                    }
                }
            }
            //创建软证书设备
            providerManager.createFileDeviceWithPKCS12(res.getCertCN(), FileType.BKS, Base64.decode(res.getKey().getBytes("utf-8")), passwd, sealPosition);

            //如果sealResponse中有印章数据，写入证书容器
            List<Device> list = providerManager.listDevice();
            // After createFileDeviceWithPKCS12 decodes the base64 key into a new device named
            // CertCN at sealPosition, the device list is scanned by name to find that device. Only
            // the first device with that name is logged into and written.
            for (Device temp : list) {
                Log.e("tempsssssss",temp.getName()+"cccccc" +res.getSeal());
                if (temp.getName().equals(res.getCertCN())) {
                    temp.login(passwd);
                    // A null or empty seal string writes nothing. Otherwise it is split on commas,
                    // and each piece is parsed to get its identifier and stored as UTF-8 bytes
                    // under that identifier, the same key uninstallSeal deletes by; for example,
                    // "A,B" gives two entries. If no device name matches, nothing is logged into
                    // or written and no error is raised.
                    if (res.getSeal() != null && !"".equals(res.getSeal())) {
                        //可能多个印章
                        String[] sealData = res.getSeal().split(",");
                        for (int i = 0; i < sealData.length; i++) {
                            //解析印章信息，得到唯一标识
                            SealInfo seal = new TXSealUtil().parseSeal(sealData[i]);
                            temp.writeData(seal.getSealIdentifier(), sealData[i].getBytes("UTF-8"), false);
                        }
                    }
                    break;
                }
            }
        }else {
            // Other editions fetch only the key. Their seals stay on the server and are listed
            // later through getServerSealByCert, so nothing is written to the device here.
            GetKeyRequest request = new GetKeyRequest();
            request.setCode(requestSN);
            request.setDevice(SysInfo.getDeviceId(context));
            GetKeyResponse res = sManager.getKey(request);
            // The password is chosen as in the edition-1 branch: a fixed default unless the
            // response carries an AES-encrypted password.
            String passwd = "123456";
            if (!res.getPassword().isEmpty()) {
                passwd = AesUtils.decrypttoStr(res.getPassword(), PASSWORD_PRIVATE_KEY);
            }

            //删除本地证书的容器
            List<Cert> certList = providerManager.getCerts();

            if (certList != null) {
                for (Cert localCert : certList) {
                    //比对多个证书
                    //证书主体
                    String cn = localCert.getSubjectDN().getItem("CN", 0);
                    String gn = localCert.getSubjectDN().getItem("GIVENNAME", 0);
                    String uniqCN;
                    if (cn.length() > gn.length()) {
                        uniqCN = cn;
                    } else
                        uniqCN = gn;
                    if (localCert.isSignCert() && uniqCN.equals(res.getCertCN())) {
                        //有主体相同的则清空
                        Device certDev = localCert.getContainer().getDevice();
                        certDev.format("123456", res.getCertCN());
                        break;
                    }
                }
            }
            //创建软证书设备
            providerManager.createFileDeviceWithPKCS12(res.getCertCN(), FileType.BKS, Base64.decode(res.getKey().getBytes("utf-8")), passwd, sealPosition);

            //登录新建的证书设备
            List<Device> list = providerManager.listDevice();
            // Only the login step remains on this route. If no device has the CertCN name, the
            // method returns without logging in.
            for (Device temp : list) {
                Log.e("tempsssssss",temp.getName()+"cccccc" +res.getCertCN());
                if (temp.getName().equals(res.getCertCN())) {
                    temp.login(passwd);
                    break;
                }
            }
        }
    }

    /**
     * 注销印章
     *
     * @param sealInfo 印章
     * @param cert     所属证书
     * @throws CertException
     * @throws SignException
     * @throws CertDetachedContainerException
     * @throws LoginException
     * @throws UnsupportedEncodingException
     * @throws HttpException
     * @throws ServerResponseException
     * @throws ResponseDataException
     * @throws DataException
     * @throws DeviceException
     */
    public void uninstallSeal(SealInfo sealInfo, Cert cert)
            throws CertException, SignException, CertDetachedContainerException,
            LoginException, UnsupportedEncodingException, HttpException,
            ServerResponseException, ResponseDataException, DataException, DeviceException, CryptoException {
        // Edition 2 returns at once, with nothing revoked or deleted. Any other edition revokes
        // the seal on the register server and then deletes it locally.
        if (config.getSealEdition()==2) {
            return;
        }

        String serverURL=config.getLocalKeyValue("android.seal.register.server.url");
        ServerManager sManager = ServerManager.getManager(context, serverURL);
        //登录
        loginService(cert,serverURL);
        // The session is opened by loginService on the same register URL that sManager uses,
        // before the invalidate request is sent.
        InvalidSealRequest request = new InvalidSealRequest();
        request.setSealSN(sealInfo.getSealSerialNumber());
        request.setCert(cert.getCertB64());
        // The bytes of the seal serial number, encoded with the platform default charset, are
        // signed with the certificate's key using the signature algorithm name of its X.509
        // certificate. The base64 signature is sent with the base64 certificate.
        String signature = cert.createSigner(cert.getX509Certificate().getSigAlgName()).signB64(sealInfo.getSealSerialNumber().getBytes());
        request.setSignature(signature);
        GetInvalidSealResponse response = sManager.invalidSeal(request);

        // Local deletion happens only after the server returns code "0". A failure code throws
        // ResponseDataException with the server's message and leaves the seal entry on the device.
        if (!response.getCode().equals("0"))
            throw new ResponseDataException(response.getMessage());
        //删除印章
        cert.getContainer().getDevice().deleteData(sealInfo.getSealIdentifier());
    }

    /**
     * 通知服务端该证书的密码已修改（服务端缓存该证书密码）
     *
     * @param cert
     * @param oldPwd 原密码
     * @param newPwd 新密码
     * @throws ServerResponseException
     * @throws ResponseDataException
     * @throws HttpException
     * @throws CryptoException
     * @throws IOException
     */
    public void setCertPasswordToService(Cert cert, String oldPwd, String newPwd) throws ServerResponseException, ResponseDataException, HttpException, CryptoException, IOException {
        // Edition 2 uses the net server and any other edition the register server. After login,
        // the old and new passwords are AES-encrypted with the same key used to decrypt server
        // passwords. The response supplies a key, a CN and an optional password, from which the
        // local container is rebuilt as in installSeal.
        String serverURL;
        ProviderManager providerManager =ProviderManager.Factory.getInstance(context);

        // 加载配置文件，并且初始化中间件管理器
        if (!providerManager.isInited()) {
            CryptoConfig cryptoConfig = CryptoConfigFactory.getInstance(context)
                    .create(context, context.getAssets().open("crypto.xml"));
            List<Provider> providers = cryptoConfig.createProviders();
            providerManager.addProviders(providers);
            providerManager.initialize();
            providerManager.setContext(context);
        }
        if (config.getSealEdition()==2) {
            serverURL = config.getLocalKeyValue("android.seal.net.server.url");
        } else {
            serverURL = config.getLocalKeyValue("android.seal.register.server.url");
        }

        ServerManager sManager = ServerManager
                .getManager(context, serverURL);

        loginService(cert,serverURL);
        String encryptOldPwd = AesUtils.encrypttoStr(oldPwd, PASSWORD_PRIVATE_KEY);
        String encryptNewPwd = AesUtils.encrypttoStr(newPwd, PASSWORD_PRIVATE_KEY);
        ModifyPasswordRequest request = new ModifyPasswordRequest(cert.getCertB64(), encryptOldPwd, encryptNewPwd);
        ModifyPasswordResponse response = sManager.setPassword(request);

        // The fixed default password is used unless the response carries an encrypted one, which
        // is decrypted with the shared AES key.
        String passwd = "123456";
        if (!response.getPassword().isEmpty()) {
            passwd =  AesUtils.decrypttoStr(response.getPassword(), PASSWORD_PRIVATE_KEY);
        }

        //删除本地证书的容器
        List<Cert> certList = providerManager.getCerts();

        // The existing signing device with a matching subject is formatted before the new file
        // device is created from the returned key. Unlike installSeal, this method does not log in
        // to the new device afterwards.
        for (Cert localCert : certList) {
            //比对多个证书
            //证书主体
            String cn = localCert.getSubjectDN().getItem("CN", 0);
            String gn = localCert.getSubjectDN().getItem("GIVENNAME", 0);
            String uniqCN;
            if (cn.length() > gn.length()) {
                uniqCN = cn;
            } else
                uniqCN = gn;
            if (localCert.isSignCert() && uniqCN.equals(response.getCertCN())) {
                //有主体相同的则清空
                Device certDev = localCert.getContainer().getDevice();
                certDev.format("123456", response.getCertCN());
                break;
            }
        }

        //创建软证书设备
        providerManager.createFileDeviceWithPKCS12(response.getCertCN(),FileType.BKS, Base64.decode(response.getKey().getBytes("utf-8")), passwd, sealPosition);

    }

    /**
     * 获取印章操作中间键的配置信息
     *
     * @return
     */
    public ConfigManager getConfig() {
        // Returns the ConfigManager instance built in the constructor, so changes made through it
        // are seen by this SealManager.
        return this.config;
    }
}
