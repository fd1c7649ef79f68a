/*
 * Declares the seal application's settings (server and timestamp URLs, verification switches,
 * public certificate credentials, signature pen color and width, timestamp display style, seal
 * edition and fingerprint options) as getter/setter pairs, with loadServerConfig() to fetch them
 * from a server. The nested Factory hands out one shared implementation, choosing the offline or
 * network variant from ConfigManager's seal edition on first use.
 */
package com.quasadex.pdf.seal;

import android.content.Context;

import com.quasadex.base.ConfigManager;
import com.quasadex.pdf.seal.config.PDFConfigNet;
import com.quasadex.pdf.seal.config.PDFConfigSingle;

/**
 * IPDFConfig interface
 */
public interface IPDFConfig {
    /**
     * Factory compares ConfigManager.getSealEdition() only with the offline value; any other
     * value, the online one included, selects PDFConfigNet.
     */
    int PDF_SEAL_EDITION_OFFLINE = 1;
    int PDF_SEAL_EDITION_ONLINE = 2;

    /**
     * 盖章服务器地址
     */
    String getSealServerURL();

    void setSealServerURL(String url);

    /**
     * 单机版盖章服务器地址
     */
    String getSingleSealServerURL();

    void setSingleSealServerURL(String url);

    /**
     * 时间戳地址
     */
    String getTimeStampURL();

    void setTimeStampURL(String url);

    boolean getTimeStampEnable();

    void setTimeStampEnable(boolean val);

    /**
     * SVS验证地址
     */
    String getSVSVerifyURL();

    void setSVSVerifyURL(String url);

    boolean getSVSVerifyEnable();

    void setSVSVerifyEnable(boolean val);

    boolean getHandWriteEnable();

    void setHandWriteEnable(boolean val);

    /**
     * 公共证书唯一标识
     */
    String getPublicCertUnique();

    void setPublicCertUnique(String unique);

    /**
     * 公共证书密码
     */
    String getPublicPassword();

    void setPublicPassword(String password);

    /**
     * 签章可用颜色
     */
    int[] getSignUseableColor();

    void setSignUseableColor(int[] val);


    /**
     * 签章颜色
     */
    int getSignColor();

    void setSignColor(int val);

    /**
     * 签章粗细
     */
    int getSignWidth();

    void setSignWidth(int val);

    /**
     * 开启/关闭签章
     */
    int getSignEnable();

    void setSignEnable(int val);

    /**
     * 屏幕方向
     */
    String getScreenOrientation();

    void setScreenOrientation(String screent);

    /**
     * 时间戳开关控制
     */
    boolean isTimeStampEnableCustom();

    /**
     * 验证印章有效期
     */
    boolean isVerifySealEndDate();

    /**
     * 时间戳显示开关控制
     */
    boolean isTimeShowEnableCustom();

    /**
     * 时间戳显示开关
     */
    boolean getTimeShowEnable();

    void setTimeShowEnable(boolean val);

    /**
     * 时间戳显示位置
     */
    String getTimeShowPosition();

    void setTimeShowPosition(String val);

    /**
     * 时间戳字体名称
     */
    String getTimeShowFontName();

    void setTimeShowFontName(String val);

    /**
     * 时间戳字体大小
     */
    int getTimeShowFontSize();

    void setTimeShowFontSize(int val);

    /**
     * 时间戳字体颜色
     */
    int getTimeShowFontColor();

    void setTimeShowFontColor(int val);

    /**
     * 时间戳显示格式
     */
    int getTimeShowFormat();

    void setTimeShowFormat(int val);

    /**
     * 获得盖章版本是单机版还是网络版
     */
    int getSealEdition();

    /**
     * Takes the PDF_SEAL_EDITION values above, yet Factory chooses the implementation from
     * ConfigManager rather than from this getter.
     */
    void setSealEdition(int val);

    /**
     * 获得盖章版本类型的描述
     */
    String getSealVersion();

    /**
     * 盖章客户端应用名称
     */
    String getAPPName();

    /**
     * 盖章客户端应用版本
     */
    String getAPPVersion();

    /**
     * 是否公共设备
     */
    boolean isPublicEquipment();

    void setPublicEquipment(boolean val);

    /**
     * 是否启用指纹
     */
    boolean isFingerprint();

    void setFingerprint(boolean val);

    /**
     * 指纹次数
     */
    int getFingerprintTimes();

    void setFingerprintTimes(int val);

    /**
     * 从服务器加载配置信息；
     *
     * @throws PDFException exception
     */
    void loadServerConfig() throws PDFException;

    /**
     * Holds one lazily created instance for the whole process until reset() clears it.
     */
    class Factory {
        private static IPDFConfig instance = null;

        /**
         * The edition and the Context are read only when no instance exists; later calls return
         * the cached instance whatever Context they pass, so an edition change takes effect only
         * after reset().
         */
        public static IPDFConfig getInstance(Context context) {
            if (instance == null) {
                if (PDF_SEAL_EDITION_OFFLINE == ConfigManager.getSealEdition()) {
                    instance = new PDFConfigSingle(context);
                } else {
                    instance = new PDFConfigNet(context);
                }
            }
            return instance;
        }

        /**
         * The next getInstance() then builds a new instance and re-reads the seal edition, while
         * callers holding the old instance keep it.
         */
        public static void reset() {
            instance = null;
        }
    }
}
