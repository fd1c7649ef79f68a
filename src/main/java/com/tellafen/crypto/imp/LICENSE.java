/*
 * Holds one process-wide license, parsed from an encrypted string and checked on demand;
 * DeviceBase.createSymCrypter refuses to create a crypter when the check fails. setLicense
 * decrypts the string with DES.decrypt, Base64-decodes it and parses it as XML. It then reads the
 * type, either limitTime or limitPackage, and limitDevice attributes from the first child of the
 * single editions element. checkLicense judges those fields against the current date or the
 * package name of the stored Android Context. So setContext must be called before a standard
 * license is checked.
 */
package com.tellafen.crypto.imp;

import android.content.Context;

import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;
import com.tellafen.crypto.util.DES;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import org2.bouncycastle.util.encoders.Base64;

/**
 * 协议文件LICENSE类 Description 用于处理LICENSE相关
 */
public class LICENSE {

    /**
	 * LICENSE实例
	 */
    private static LICENSE license = null;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
	 * license相关属性
	 */
    private String type;
    /**
     * Only one of limitTime and limitPackage is read per license, chosen by type; the other keeps
     * whatever value it had before.
     */
    private String limitTime;
    private String limitPackage;
    private String limitDevice;

    private Context context;

    /**
	 * 获取实例
	 * 
	 * @return
	 */
    public static LICENSE getInstance() {
        // Creates the instance on the first call and returns that same object afterwards.
        if (LICENSE.license == null) {
            LICENSE.license = new LICENSE();
            return LICENSE.license;
        }

        return LICENSE.license;
    }

    /**
	 * 设置license内容
	 * 
	 * @param license
	 * @throws CryptoConfigException
	 */
    public void setLicense(String license) throws CryptoConfigException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        Document doc = null;
        Node providers = null;
        try {
            // 不展开实体引用
            factory.setExpandEntityReferences(false);
            builder = factory.newDocumentBuilder();
            // The string is decrypted first, then its UTF-8 bytes are Base64-decoded, and only
            // that result is parsed as XML.
            license = DES.decrypt(license);
            byte[] data = license.getBytes("utf-8");

            data = Base64.decode(data);

            doc = builder.parse(new ByteArrayInputStream(data));

            // 获取根节点（Document类的方法）
            Element root = doc.getDocumentElement();
            NodeList nodelist = root.getElementsByTagName("editions");

            if (nodelist == null) {
                CryptoConfigException e = new CryptoConfigException();
                e.setDetailMessage("miss providers node");
                throw e;
            }

            // Exactly one editions element is accepted; zero or several both end here with the
            // same message.
            if (nodelist.getLength() != 1) {
                CryptoConfigException e = new CryptoConfigException();
                e.setDetailMessage("too many providers node");
                throw e;
            }

            providers = nodelist.item(0);
            List<Element> providerElements = ConfigUtil
                .childElements(providers);
            // Only the first child element of editions is read, and its type attribute decides
            // which limit attribute comes next.
            type = ConfigUtil.getAttribute(providerElements.get(0), "type");
            // 调试版
            if (type.equals("debug")) {
                limitTime = ConfigUtil.getAttribute(providerElements.get(0),
                    "limitTime");
            }
            // 标准版
            else if (type.equals("standard")) {
                limitPackage = ConfigUtil.getAttribute(providerElements.get(0),
                    "limitPackage");
            }
            // 暂不支持其他类型
            else {
                // Any type other than debug or standard is rejected. The catch below wraps every
                // failure, including decryption and XML errors, in a CryptoConfigException
                // carrying the original message.
                throw new Exception("illegal type attribute");
            }

            limitDevice = ConfigUtil.getAttribute(providerElements.get(0),
                "limitDevice");
        } catch (Exception e) {
            CryptoConfigException ce = new CryptoConfigException();
            ce.setDetailMessage(e.getMessage());
            throw ce;
        }
    }

    /**
	 * 检测License是否有效
	 * 
	 * @return 1 表示有效 0 表示无效
	 */
    public CheckLicenseResult checkLicense() {
        CheckLicenseResult cr = new CheckLicenseResult();

        // 未设置license信息
        if (type == null) {
            // type stays null until a setLicense call has read a type attribute, so a license that
            // was never set is reported invalid.
            cr.setResult(0);
            cr.setMessage("未设置License,或License错误");
            return cr;
        }

        // 调试版
        if (type.equals("debug")) {
            // 是否支持android设备
            if (limitDevice.equals("IOS")) {
                // A license limited to "IOS" is refused here. limitDevice must be non-null at this
                // point, since equals is called on it.
                cr.setResult(0);
                cr.setMessage("该License不支持android设备");
                return cr;
            }

            // 是否过期
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // limitTime is parsed as yyyy-MM-dd, which gives midnight at the start of that day
                // in the default time zone. So the license counts as expired from the start of the
                // limit day, not its end.
                Date nowdate = sdf.parse(limitTime);
                if (nowdate.before(date)) {
                    cr.setResult(0);
                    cr.setMessage("License已过期");
                    return cr;
                }
            } catch (ParseException e) {
                // A malformed limitTime makes the license invalid instead of throwing.
                cr.setResult(0);
                cr.setMessage("License日期格式错误");
                return cr;
            }
        }
        // 标准版
        else if (type.equals("standard")) {
            if (limitDevice.equals("IOS")) {
                cr.setResult(0);
                cr.setMessage("该License不支持android设备");
                return cr;
            }

            // 获取包名
            String currentpackage = this.context.getPackageName();

            // 如果两个包名不同
            if (!limitPackage.equals(currentpackage)) {
                // An exact, case-sensitive comparison of limitPackage with the running app's
                // package name.
                cr.setResult(0);
                cr.setMessage("License不支持该应用");
                return cr;
            }
        }

        // Reaching here means every check for the type passed; result 1 with an empty message
        // signals a valid license.
        cr.setResult(1);
        cr.setMessage("");
        return cr;
    }

    /**
	 * 内部类 检测Licence验证结果
	 */
    public class CheckLicenseResult {
        /**
         * checkLicense sets 0 for invalid and 1 for valid. As a non-static inner class, each
         * result is bound to the LICENSE instance that created it.
         */
        private int result;
        private String message;

        public int getResult() {
            return result;
        }

        public void setResult(int result) {
            this.result = result;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
