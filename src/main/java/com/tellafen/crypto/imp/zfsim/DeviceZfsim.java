/*
 * Gives one hardware key, reached through a device address and an application name, the DeviceBase
 * API by calling the static methods of zfSimKeyInterface. open() stores the device handle hDev,
 * caches the serial number, version and auth algorithm id, then opens the application to get hApp.
 * close() logs out, closes the cached containers and releases both handles. Nearly every operation
 * calls checkDeviceOpened() first, and the file and container writes also call login(), which
 * opens the device on demand and caches the PIN. Symmetric keys live only in the in-memory keys
 * map, while files and containers stay on the device and are reached through hApp.
 */
package com.tellafen.crypto.imp.zfsim;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.FormatDeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.CertImp;
import com.tellafen.crypto.imp.DeviceBase;
import com.tellafen.crypto.util.LogUtil;
import com.longmai.security.plugin.SOF_DeviceLib;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org2.bouncycastle.jce.provider.JCEECPublicKey;
import org2.bouncycastle.jce.provider.JCERSAPublicKey;

public class DeviceZfsim extends DeviceBase {
    static final int MaxObjectCount = 128;

    /**
     * PIN of the last successful login. login() with no argument reuses it, setPassword replaces
     * it, and logout() clears it.
     */
    private String pin;
    /**
     * Zero means not opened: isOpened() tests only this field, and open() and close() reset it to
     * 0 on failure or release.
     */
    private long    hDev = 0;		/* 设备句柄 */
    /**
     * Set by open() and replaced by format(); every PIN, file and container call below goes
     * through it, and close() resets it to 0.
     */
    public long     hApp = 0;		/* 应用程序句柄 */

    private String serialNumber = "";
    private String version = "";
    /**
     * Filled during open(); only element 0 is used later, as the last argument to Format.
     */
    private long[] devAuthAlgId = new long[2];
    /**
     * Set only after the device login call returns without throwing. While it is true,
     * login(String) returns at once, even when given a different PIN.
     */
    private boolean isLogined = false;
    private final String DEFAULT_CONTAINER = "KOAL_ECC";

    /**
     * Symmetric keys by name, held only in memory; generateKey and importKey replace an entry of
     * the same name, and nothing here writes them to the device.
     */
    private Map<String, SKey> keys = new HashMap<String, SKey>();
    /**
     * Containers opened by listContainer or createContainer. finalizeContainers closes and empties
     * it, and listContainer returns this same list object.
     */
    List <ContainerZfsim> containers =  new ArrayList<ContainerZfsim>();
    private String devAddress;
    private String appName ;

    /**
     * name is the address later passed to connectDevice; no connection is made until open().
     */
    public DeviceZfsim(Provider provider, String name , String appName) {
        super(provider);
        this.devAddress = name;
        this.appName = appName;
    }

    private String getKeyTag() {
        return this.getName();
    }

    public long getDeviceHandle() {
        return hDev;
    }


    /**
     * Built from the provider config and from the serial number and version cached by open(), not
     * from a fresh device query. PIN limits are fixed at 4 to 32, and the second setManufacturerID
     * call overwrites the first. Any exception, including an unopened device, becomes a
     * DeviceException.
     */
    @Override
    public DeviceInfo getDeviceInfo() throws DeviceException {
        try {
            checkDeviceOpened();
            DeviceInfo info = new DeviceInfo();
            info.setDeviceName(getProvider().getConfig().getDeviceName());
            info.setType("zfsim-key");
            info.setSubType(getProvider().getConfig().getName());
            info.setLabel(info.getDeviceName());
            info.setManufacturerID("tellafen");
            info.setMinPinLen(4);
            info.setMaxPinLen((long)32);
            info.setSerialNumber(this.serialNumber);
            info.setHardwareVersion(this.version);
            info.setFirmwareVersion(this.version);
            info.setManufacturerID("zfsim");
            return info;
        } catch (Exception e) {
            LogUtil.error("获取设备信息失败", e.getMessage());
            throw new DeviceException(e);
        }
    }

    @Override
    public int getKeystoreVersion() {
        return 0;
    }


    /**
     * Does nothing while hDev is non-zero. Each native call returns its handle in element 0 of a
     * two-element array, and a non-zero return code counts as failure.
     */
    @Override
    public void open() throws DeviceOpenException, ConnectionException {
        if (this.isOpened()){
            return;
        }
        try {
            long[] hDevice = new long[2];
            if (zfSimKeyInterface.connectDevice(this.devAddress,hDevice) != 0){
                throw new DeviceOpenException();
            }
            this.hDev = hDevice[0];

            DeviceInfo info = new DeviceInfo();
            // Caches the serial number and hardware version that getDeviceInfo, initPassword and
            // format read later.
            zfSimKeyInterface.getDeviceInfo(this.hDev,info,this.devAuthAlgId);
            this.serialNumber = ((DeviceInfo)info).getSerialNumber();
            this.version = ((DeviceInfo)info).getHardwareVersion();

            long[] hApplication = new long[2];
            long rtn = zfSimKeyInterface.openApplication(this.hDev,this.appName,hApplication);
            if (rtn != 0){
                throw new DeviceOpenException();
            }
            this.hApp = hApplication[0];

        } catch (Exception e) {
            // Any failure, including a failed openApplication, disconnects a device handle that
            // was already obtained, so isOpened() stays false.
            LogUtil.error(devAddress, "connect failed");
            if (this.hDev != 0) {
                zfSimKeyInterface.disConnect(this.hDev);
                this.hDev = 0;
            }
            throw new DeviceOpenException(e);
        }
    }

    @Override
    public boolean isOpened() {
        return this.hDev != 0;
    }

    /**
     * Logs out while hApp is still valid, then closes cached containers before closing the
     * application and disconnecting, so child handles go first. Errors are only logged, so a
     * failure part way leaves the later handles set.
     */
    @Override
    public void close() {
        this.logout();
        if (this.isOpened()) {
            try {
                this.finalizeContainers();
                zfSimKeyInterface.closApplication(this.hApp);
                this.hApp = 0;
                zfSimKeyInterface.disConnect(this.hDev);
                this.hDev = 0;
            } catch (Exception e) {
                LogUtil.error(getKeyTag(), "断开连接失败，错误码");
            }
        }
    }

    /**
     * Falls back to the default login from DeviceBase when no PIN is cached yet or logout() has
     * cleared it.
     */
    @Override
    public void login() throws LoginException, ConnectionException {
        if (pin == null)
            login(getDefaultLogin());
        else
            login(pin);
    }

    /**
     * Opens the device when needed, so a caller may log in without calling open() first. A
     * ConnectionException passes through unchanged, and other device errors become a
     * LoginException.
     */
    @Override
    public void login(String pin) throws LoginException, ConnectionException {
        try {
            if (isLogined())
                return;
            if (!isOpened()) {
                try {
                    open();
                }catch (ConnectionException ce) {
                    throw ce;
                }catch (Exception e) {
                    throw new DeviceOpenException(e);
                }
            }
            zfSimKeyInterface.login(this.hApp,pin);
            // The flag and PIN change only after the device login call completes, so a thrown
            // error leaves the earlier state in place.
            this.isLogined = true;
            this.pin = pin;
        }catch (ConnectionException ce) {
            throw ce;
        }catch (DeviceException de) {
            throw new LoginException(de);
        }
    }


    /**
     * The new PIN length must lie in the 4..32 range from getDeviceInfo; for example, a
     * 3-character PIN throws IllegalArgumentException before any device call. The old PIN is then
     * used to log in, which is skipped if a session exists, and ChangePin runs with it.
     */
    @Override
    public void setPassword(String oldPassword, String newPassword) throws SetPasswordException, DeviceException, ConnectionException {
        checkDeviceOpened();
        DeviceInfo info = getDeviceInfo();
        if (newPassword.length() < info.getMinPinLen() || newPassword.length() > info.getMaxPinLen())
            throw new IllegalArgumentException("密码长度不合法");
        try {
            this.login(oldPassword);
            zfSimKeyInterface.ChangePin(this.hApp, oldPassword, newPassword);
            this.pin = newPassword;
        } catch (DeviceException de) {
            throw new SetPasswordException(de);
        }catch (LoginException de) {
            throw new SetPasswordException(de);
        }
    }

    /**
     * Passes the cached serial number bytes and the new user PIN; soPassword is not given to the
     * device call. A non-zero return and any exception both end as a SetPasswordException without
     * a cause.
     */
    @Override
    public void initPassword(String soPassword, String initUserPassword) throws SetPasswordException, DeviceException {
        try {
            if (0 != zfSimKeyInterface.initPassword(this.hApp, this.serialNumber.getBytes(), initUserPassword)){
                throw new SetPasswordException();
            }
        } catch (Exception e) {
            throw new SetPasswordException();
        }
    }

    @Override
    public boolean isLogined() {
        return this.isLogined;
    }

    /**
     * A device logout error is only logged. The flag and cached PIN are cleared either way, so the
     * next login() uses the default login.
     */
    @Override
    public void logout() {
        if (!this.isLogined()){
            return;
        }
        try {
            zfSimKeyInterface.logout(this.hApp);
            LogUtil.debug(getKeyTag(), "logout success");
        } catch (Exception e) {
            LogUtil.error(getKeyTag(), "logout session failed");
        }
        this.isLogined = false;
        this.pin = null;
    }

    /**
     * Maps code 1 to RSA and 2 to SM2; any other value gives an empty string.
     */
    private String getContainerType(int[] type){
        String sType = "";
        if (type[0] == 1) {
            sType = "RSA";
        }
        else if (type[0] == 2) {
            sType = "SM2";
        }
        return sType;
    }

    /**
     * listContainer passes flag 1 for the signing certificate and 0 for the encryption one. A null
     * blob returns null, and any other failure, such as CertImp rejecting the bytes, becomes a
     * DeviceException.
     */
    private Cert getCert(long hContainer, int signFlag, int certLen) throws DeviceException {
        Cert c;
        try {
            checkDeviceOpened();
            byte[] blob = zfSimKeyInterface.getCert(hContainer,signFlag,certLen);
            if (blob == null){
                return null;
            }
            c = new CertImp(blob);
        }catch (Exception e) {
            throw new DeviceException(e);
        }
        return c;
    }

    /**
     * Closes each cached container and empties the list; used before re-listing and by close().
     */
    void finalizeContainers() {
        for (ContainerZfsim c : containers)
            c.close();
        containers.clear();
    }
    /**
     * Rebuilds the container cache from scratch: each name from listContainers is opened, its type
     * is read, and its sign and encryption certificates are loaded. For an RSA key it stores the
     * key and the modulus bit length, for example 2048. For an EC key it stores the field size of
     * X, for example 256, and the raw public key blob exported from the device. Only a
     * CryptoException is wrapped into DeviceException.
     */
    @Override
    public List<? extends Container> listContainer() throws DeviceException, ConnectionException {
        try {
            checkDeviceOpened();
            finalizeContainers();
            String[] container = zfSimKeyInterface.listContainers(hApp);
            // A container is built only when getContainerInfo returns 0; other containers are
            // skipped and not added.
            for(String c : container) {
                String[] containerType = new String[1];
                long[] hContainer = new long[1];
                zfSimKeyInterface.openContainer(hApp,c,hContainer);
                long rtn = zfSimKeyInterface.getContainerInfo(hContainer[0],containerType);
                if (rtn == 0 && rtn == 0) {
                    ContainerZfsim containerZfsim = new ContainerZfsim(this, containerType[0],c,hContainer[0]);
                    //获取证书
                    int[] signCertLen = new int[1];
                    Cert signCert = this.getCert(hContainer[0],1,signCertLen[0]);
                    // The certificate is used only when its own flags match the slot it was read
                    // from.
                    if (signCert != null && signCert.isSignCert()){
                        X509Certificate cert = signCert.getX509Certificate();
                        ((ContainerZfsim) containerZfsim).setSignX509Cert(cert);
                        PublicKey pk = cert.getPublicKey();
                        if( pk instanceof JCERSAPublicKey ) {
                            ((ContainerZfsim) containerZfsim).setRSASignPubKey(pk);
                            int len = ((JCERSAPublicKey) pk).getModulus().bitLength();
                            ((ContainerZfsim) containerZfsim).setKeyLen(true,len);
                        } else if( pk instanceof JCEECPublicKey ) {
                            int len = ((JCEECPublicKey) pk).getQ().getX().getFieldSize();
                            ((ContainerZfsim) containerZfsim).setKeyLen(true,len);
                            //sm2需要获取公钥
                            long[] lenBlob = new long[2];
                            // Size-then-fill export: the call with a null buffer reports the blob
                            // size in lenBlob[0], and the second call fills a buffer of that size.
                            // true selects the signing key.
                            rtn = zfSimKeyInterface.ExportPublicKeyBlob(hContainer[0], containerType[0], true, null,lenBlob);
                            if (rtn != 0){
                                throw new ContainerException();
                            }
                            byte[] publicKeyBlob = new byte[(int)lenBlob[0]];
                            rtn = zfSimKeyInterface.ExportPublicKeyBlob(hContainer[0], containerType[0], true, publicKeyBlob,lenBlob);
                            if (rtn != 0){
                                throw new ContainerException();
                            }
                            ((ContainerZfsim) containerZfsim).setSM2SignPubKey(publicKeyBlob);
                        }
                    }

                    //获取加密证书
                    int[] crypteCertLen = new int[1];
                    Cert cryptCert = this.getCert(hContainer[0],0,crypteCertLen[0]);
                    if (cryptCert != null && cryptCert.isEncryptCert()){
                        X509Certificate cert = cryptCert.getX509Certificate();
                        ((ContainerZfsim) containerZfsim).setCryptX509Cert(cert);
                        PublicKey pk = cert.getPublicKey();
                        if( pk instanceof JCERSAPublicKey ) {
                            ((ContainerZfsim) containerZfsim).setRSACryptPubKey(pk);
                            int len = ((JCERSAPublicKey) pk).getModulus().bitLength();
                            ((ContainerZfsim) containerZfsim).setKeyLen(false,len);
                        } else if( pk instanceof JCEECPublicKey ) {
                            int len = ((JCEECPublicKey) pk).getQ().getX().getFieldSize();
                            ((ContainerZfsim) containerZfsim).setKeyLen(false,len);
                            long[] lenBlob = new long[2];
                            // Same two-call export, with false selecting the encryption key.
                            rtn = zfSimKeyInterface.ExportPublicKeyBlob(hContainer[0], containerType[0], false, null, lenBlob);
                            if (rtn != 0){
                                throw new ContainerException();
                            }
                            byte[] publicKeyBlob = new byte[(int)lenBlob[0]];
                            rtn = zfSimKeyInterface.ExportPublicKeyBlob(hContainer[0], containerType[0], false, publicKeyBlob, lenBlob);
                            if (rtn != 0){
                                throw new ContainerException();
                            }
                            ((ContainerZfsim) containerZfsim).setSM2CryptPubKey(publicKeyBlob);
                        }
                    }
                    // A container with no matching certificates is still added, with only its
                    // handle, name and type set.
                    containers.add(containerZfsim);
                }
            }
        }catch (CryptoException e) {
            throw new DeviceException(e);
        }
        // Returns the live cache, which a later listContainer or close() clears.
        return containers;
    }

    /**
     * Strings take the form Algorithm/Mode/Padding; getKeyLength picks a key size by the algorithm
     * prefix alone.
     */
    @Override
    public String[] supportSymCryptAlgs() {
        return new String[] { "DESede/ECB/NoPadding",
                "SSF33/ECB/NoPadding", "SSF33/CBC/NoPadding", "SSF33/CBC/PKCS5Padding",
                "SCB2/ECB/NoPadding",
                "SMS4/ECB/NoPadding", "SMS4/CBC/NoPadding", "SMS4/CBC/PKCS5Padding"};
    }

    /**
     * Hands the raw key bytes to SymCrypterZfsim. Any error while building it, including a null
     * key, becomes a SymCryptException.
     */
    @Override
    public SymCrypter createSymCrypter(String alg, boolean encrypt, SKey key,
                                       byte[] iv) throws SymCryptException, DeviceException {
        checkDeviceOpened();
        try {
            return new SymCrypterZfsim(this, alg, encrypt, key.getKey(), iv);
        } catch (Exception e) {
            LogUtil.error(getKeyTag(), "encryptInit or decryptInit failed");
            throw new SymCryptException(e);
        }
    }

    /**
     * A KeyException from a missing name, or from deleteKey, is swallowed, so generateKey and
     * importKey can replace an entry freely.
     */
    void deleteKeyIfExist(String name) throws DeviceException, KeyException {
        try {
            SKey key = getKey(name);
            deleteKey(key);
        } catch (KeyException e) {
        }
    }
    /**
     * Chooses the size in bytes by name prefix: DESede gives 24, and AES, SSF33, SCB2 and SMS4
     * give 16. For example, SMS4/CBC/PKCS5Padding gives 16. An unknown prefix throws
     * NoSuchAlgorithmException, which generateKey turns into a KeyException.
     */
    private int getKeyLength(String alg) throws NoSuchAlgorithmException {
        if (alg.startsWith("DESede"))
            return 24;
        else if (alg.startsWith("AES"))
            return 16;
        else if (alg.startsWith("SSF33"))
            return 16;
        else if (alg.startsWith("SCB2"))
            return 16;
        else if (alg.startsWith("SMS4"))
            return 16;
        else
            throw new NoSuchAlgorithmException("算法" + alg + "不支持");
    }
    /**
     * Removes any old key of that name, then fills a key of the algorithm's length with device
     * random bytes. Only the name and bytes go into the SKey, and the key exists only in the map.
     */
    @Override
    public SKey generateKey(String name, String alg) throws KeyException, DeviceException {
        checkDeviceOpened(); this.deleteKeyIfExist(name);
        try {
            int keyLen = getKeyLength(alg);
            byte[] bkey = getRandom(keyLen);
            SKey skey = new SKey(name ,  bkey);
            keys.put(name, skey);
            LogUtil.debug(getKeyTag(), "generateKey success");
            return skey;
        } catch (Exception e) {
            LogUtil.error(getKeyTag(), "generateKey failed");
            throw new KeyException(e);
        }
    }

    @Override
    public SKey importKey(String name, String alg, byte[] key) throws KeyException, DeviceException {
        checkDeviceOpened(); this.deleteKeyIfExist(name);
        try {
            // Key bytes are stored as given; alg is not checked against their length.
            SKey skey = new SKey(name , key);
            keys.put(name, skey);

            LogUtil.debug(getKeyTag(), "generateKey success");
            return skey;
        } catch (Exception e) {
            LogUtil.error(getKeyTag(), "createObject skey failed");
            throw new KeyException(e);
        }
    }

    /**
     * The KeyException for a missing name is caught by this method's own handler and rethrown
     * wrapped in another KeyException.
     */
    @Override
    public SKey getKey(String name) throws KeyException, DeviceException {
        checkDeviceOpened();
        try {
            if (! keys.containsKey(name)){
                LogUtil.debug(getKeyTag(), "can not find skey " + name);
                throw new KeyException();
            }
            return (SKey)keys.get(name);
        } catch (Exception e) {
            LogUtil.error(getKeyTag(), "find key " +name+ " failed");
            throw new KeyException(e);
        }
    }

    /**
     * A null key is ignored, and removing a name that is not in the map raises no error.
     */
    @Override
    public void deleteKey(SKey key) throws KeyException, DeviceException {
        checkDeviceOpened();
        if (key == null)
            return;
        try {
            keys.remove(key.getName());
            LogUtil.debug(getKeyTag(), "delete key "+ key.getName()+" success");
        } catch (Exception e) {
            LogUtil.error(getKeyTag(), "delete key "+ key.getName()+" failed");
            throw new KeyException(e);
        }
    }

    /**
     * Uses the device handle rather than hApp, so it needs no login.
     */
    @Override
    public byte[] getRandom(int byteLen) throws DeviceException {
        try {
            checkDeviceOpened();
            byte[] data = zfSimKeyInterface.genRandom(hDev, byteLen);
            return data;
        } catch (Exception e) {
            LogUtil.error(getKeyTag(), "generateRandom failed");
            throw new DeviceException(e);
        }
    }

    /**
     * Reads in two steps: GetFileInfo returns the size in fileSize[0], then ReadFile fills a
     * buffer of exactly that size. When the info call fails, the last error code from
     * SOF_DeviceLib is logged and passed to ErrorMessage.checkMessage. Any exception in the try
     * block ends as a DataException.
     */
    @Override
    public byte[] readData(String name) throws DataException, DeviceException,
            LoginException {
        checkDeviceOpened();
        try {
            long[] fileSize = new long[1];
            long[] readRights = new long[1];
            long[] writeRights = new long[1];
            long rtn = zfSimKeyInterface.GetFileInfo(hApp,name,fileSize,readRights,writeRights);
            if (rtn != 0) {
                int errCode = SOF_DeviceLib.SOF_GetLastError();
                LogUtil.error(getKeyTag(), "获取文件信息失败，错误码:" + errCode);
                ErrorMessage.checkMessage(errCode, this);
                throw new DataException();
            } else {
                byte[] output = new byte[(int)fileSize[0]];
                rtn = zfSimKeyInterface.ReadFile(hApp, name, fileSize[0], output);
                if (rtn != 0){
                    throw new DataException();
                }
                return output;
            }
        } catch (Exception e) {
            LogUtil.error(getKeyTag(), "find data " +name+ " failed");
            throw new DataException(e);
        }
    }

    /**
     * Logs in and removes any file of that name before WriteFile runs; flag is passed through to
     * WriteFile unchanged.
     */
    @Override
    public void writeData(String name, byte[] data, boolean flag)
            throws DataException, DeviceException, LoginException,
            ConnectionException {
        checkDeviceOpened(); this.login();
        this.deleteData(name);
        try {
            long rtn = zfSimKeyInterface.WriteFile(hApp, name, data, flag);
            if (rtn != 0 ) {
                throw new DataException();
            }
            LogUtil.debug(getKeyTag(), "createObject data success");
        } catch (Exception e) {
            LogUtil.error(getKeyTag(), "createObject data failed");
            throw new DataException(e);
        }
    }

    @Override
    public void deleteData(String name) throws DataException, DeviceException,
                                               LoginException, ConnectionException {
        checkDeviceOpened(); this.login();
        try {
            long rtn = zfSimKeyInterface.DeleteFile(hApp, name);
            // Besides 0, the code 167772209 is also taken as success, so the delete that writeData
            // runs first does not fail on that code.
            if (rtn == 0 || rtn == 167772209L) {
                LogUtil.debug(getKeyTag(), "delete data success");
            }
            else {
                throw new DataException();
            }
        } catch (Exception e) {
            LogUtil.error(getKeyTag(), "delete data failed");
            throw new DataException(e);
        }
    }

    /**
     * EnumFile fills the list passed in, and a non-zero return becomes a DataException. No login
     * is needed.
     */
    @Override
    public String[] enumData() throws DataException, DeviceException {
        try {
            checkDeviceOpened();
            List<String> files = new ArrayList<String>();
            long rtn = zfSimKeyInterface.EnumFile(hApp, files);
            if (rtn == 0) {
                LogUtil.debug(getKeyTag(), "createObject data success");
            } else {
                throw new DataException();
            }
            return files.toArray(new String[0]);
        } catch (Exception e) {
            LogUtil.error(getKeyTag(), "createObject data failed");
            throw new DataException(e);
        }
    }

    /**
     * Reformats through the device handle, using the application name, label, cached serial number
     * and devAuthAlgId[0], then replaces hApp with the new application handle. soPassword is not
     * passed. Every error becomes a FormatDeviceException without a cause.
     */
    @Override
    public void format(String soPassword, String label)
            throws FormatDeviceException, DeviceException {
        try {
            checkDeviceOpened();
            long[] hApplication = new long[2];
            long rtn = zfSimKeyInterface.Format(this.hDev,this.appName.getBytes(),hApplication,label, this.serialNumber.getBytes(),
                    this.devAuthAlgId[0]);
            if (rtn != 0){
                throw new FormatDeviceException();
            }
            this.hApp = hApplication[0];
        } catch (Exception e) {
            FormatDeviceException ex = new FormatDeviceException();
            throw ex;
        }
    }

    /**
     * Always uses the fixed DEFAULT_CONTAINER name; type is recorded only in the ContainerZfsim
     * object. For example, if the first call returns 167772207, the format branch is skipped and
     * the container is deleted and created again. If the retry after a format returns 0, the
     * second branch is skipped.
     */
    @Override
    public Container createContainer(String type)
            throws ContainerException, DeviceException, LoginException {

            checkDeviceOpened();
            this.login();
            long[] hContainer = new long[2];
            long rtn = zfSimKeyInterface.CreateContainer(this.hApp,DEFAULT_CONTAINER,hContainer);
            // A failure other than 167772207 reformats the application, using an empty SO password
            // and the current label, and creates the container again.
            if (rtn != 0 && rtn != 167772207L){
                // format replaces hApp, so the retry below runs against the new application
                // handle.
                this.format("",this.getDeviceInfo().getLabel());
                rtn = zfSimKeyInterface.CreateContainer(this.hApp,DEFAULT_CONTAINER,hContainer);
                if (rtn != 0){
                    ContainerException ex = new ContainerException();
                    ex.setDetailMessage("创建容器失败");
                    throw ex;
                }
            }
            // the container is already there: delete it and create it again
            if (rtn == 167772207L){
                rtn = zfSimKeyInterface.DeleteContainer(this.hApp,DEFAULT_CONTAINER);
                if (rtn != 0){
                    ContainerException ex = new ContainerException();
                    ex.setDetailMessage("删除容器失败");
                    throw ex;
                }else{
                    //重新创建
                    rtn = zfSimKeyInterface.CreateContainer(this.hApp,DEFAULT_CONTAINER,hContainer);
                    if (rtn != 0){
                        ContainerException ex = new ContainerException();
                        ex.setDetailMessage("创建容器失败");
                        throw ex;
                    }
                }
            }
            // Adding the container to the cache means close() will close it.
            ContainerZfsim c = new ContainerZfsim(this, type, DEFAULT_CONTAINER,hContainer[0]);
            containers.add(c);
            return c;
    }


    /**
     * Deletes by the container's name only. The object stays in the containers cache until the
     * next listContainer or close().
     */
    @Override
    public void deleteContainer(Container container)
            throws ContainerException, DeviceException, LoginException {
        checkDeviceOpened();
        this.login();
        long rtn = zfSimKeyInterface.DeleteContainer(this.hApp,((ContainerZfsim) container).getContainerName());
        if (rtn != 0){
            ContainerException ex = new ContainerException();
            ex.setDetailMessage("删除容器失败");
            throw ex;
        }
    }
}
