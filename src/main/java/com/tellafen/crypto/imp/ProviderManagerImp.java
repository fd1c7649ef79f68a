/*
 * Manages a set of crypto providers and walks their hardware or file devices down to certificates,
 * caching each level so later calls can reuse it. Providers are added and named once, then
 * initialized together; listDevice flattens every provider's devices, listContainer opens each
 * device and gathers its containers, and listCert reads the certificates held by those containers.
 * The three cached lists are null until filled, and each lazy getter fills any missing level
 * first, so callers can go straight to certificate lookup. The select methods pick one certificate
 * or device, showing a chooser only when more than one candidate exists.
 */
package com.tellafen.crypto.imp;

import android.content.Context;
import android.util.Log;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.CertSelect;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.DeviceListener;
import com.tellafen.crypto.DeviceSelect;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.Login;
import com.tellafen.crypto.Progress;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.config.CryptoConfigListener;
import com.tellafen.crypto.config.VersionChecker;
import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.NoDeviceExistException;
import com.tellafen.crypto.exception.PendingException;
import com.tellafen.crypto.exception.VersionCheckException;
import com.tellafen.crypto.imp.config.CryptoConfigFactoryImp;
import com.tellafen.crypto.imp.file.ProviderFile;
import com.tellafen.crypto.imp.securecore.ProviderSecureCore;
import com.tellafen.crypto.imp.ui.DefaultCertSelect;
import com.tellafen.crypto.imp.ui.DefaultDeviceSelect;
import com.tellafen.crypto.imp.ui.DefaultLogin;
import com.tellafen.crypto.imp.ui.DefaultProgress;
import com.tellafen.crypto.imp.ui.UIThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProviderManagerImp implements ProviderManager {

    /**
     * Shared with every method below; setProviders swaps in the caller's own list rather than
     * copying it.
     */
    private List<Provider> providers = new ArrayList<Provider>();
    // 当前已经枚举的设备、容器和证书
    private List<Device> devices;
    /**
     * Null means that level has not been enumerated yet; listContainer needs devices and listCert
     * needs containers, and the lazy getters rebuild any level that is null.
     */
    private List<Container> containers;
    private List<Cert> certs;
    // 当前选中的证书和设备
    private Cert selectCert = null;
    /**
     * Remembered between calls so selectDevice can hand back the same device unless reSelect is
     * true.
     */
    private Device selectDevice = null;
    // 管理器是否已经初始化
    private boolean inited = false;

    /**
     * Optional; getDefaultLogin falls back to a fresh DefaultLogin when this is null.
     */
    private Login defaultLogin = null;
    private Progress defaultProgress = null;
    private boolean enableProgress = false;//是否启用进度提示
    private Context context;
    private DeviceListener listener;


    @Override
    public void clearProviders() {
        // Only the provider list is emptied; cached devices, containers, certificates and
        // selections stay until reset or closeAllDevice.
        providers.clear();
    }

    @Override
    public synchronized void addProvider(Provider provider) {
        // Manager and context are set before the duplicate check, so a provider rejected as a
        // duplicate has still been given both.
        provider.setManager(this);
        provider.setContext(context);
        // Duplicates are matched by config name, and the first provider added under a name is
        // kept, also when two threads add the same config at once (PDFApplication's start thread
        // and a screen): a second file provider would make every new file device "already there".
        for (Provider p : providers) {
            if (p.getConfig().getName().equals(provider.getConfig().getName()))
                return;
        }
        providers.add(provider);
    }

    @Override
    public void addProviders(List<Provider> providers) {
        // The parameter shadows the field; each entry goes through addProvider so the name-based
        // duplicate filter applies.
        for (Provider p : providers) {
            addProvider(p);
        }
    }

    @Override
    public List<Provider> getProviders() {
        // Returns the live list, so changes made by the caller affect this manager directly.
        return providers;
    }

    @Override
    public void setProviders(List<Provider> providers) {
        for (Provider p : providers) {
            p.setContext(context);
            p.setManager(this);
        }
        // Unlike addProviders, no duplicate-name filtering happens here.
        this.providers = providers;
    }

    @Override
    public void addProvidersFromAssistor(Context context)
            throws CryptoConfigException {
        // Builds a configuration through the assistor and adds every provider it creates.
        CryptoConfig config = new CryptoConfigFactoryImp()
                .createFromAssistor(context);
        addProviders(config.createProviders());
    }


    @Override
    public void addProvidersFromAssistor(Context context,
                                         CryptoConfigListener listener, VersionChecker checker)
            throws CryptoConfigException, VersionCheckException,
            PendingException {
        CryptoConfig config = new CryptoConfigFactoryImp()
                .createFromAssistor(context, listener, checker);
        addProviders(config.createProviders());
    }

    @Override
    public void addProvidersFromLocal(Context context, String filename)
            throws CryptoException, CryptoConfigException, IOException {
        // The filename is opened from the application's assets, so it must name a bundled asset,
        // not a file path.
        CryptoConfig config = CryptoConfigFactory.getInstance(context).create(
                context, context.getAssets().open(filename));
        addProviders(config.createProviders());
    }

    @Override
    public void addProvidersFromConfig(CryptoConfig config) {
        addProviders(config.createProviders());
    }

    @Override
    public void bindDevice(List<String> deviceType, List<String> deviceName) {
        for (Provider p : providers) {
            // Every registered provider gets the same type and name lists.
            p.bindDevice(deviceType, deviceName);
        }
    }


    @Override
    public void setDefaultLogin(Login login) {
        defaultLogin = login;
    }

    @Override
    public Login getDefaultLogin() {
        if (defaultLogin != null) {
            return defaultLogin;
        }
        // The fallback is built anew on each call and not stored, unlike the progress fallback
        // below.
        return new DefaultLogin();
    }

    @Override
    public Progress getDefaultProgress() {
        if (defaultProgress != null) {
            // The context is pushed again on each call because setContext may have replaced it
            // since the progress object was set.
            defaultProgress.setContext(context);
            return defaultProgress;
        }
        // Created once on first use and kept, so later calls return the same DefaultProgress.
        setDefaultProgress(new DefaultProgress());
        return defaultProgress;
    }

    @Override
    public void setDefaultProgress(Progress defaultProgress) {
        this.defaultProgress = defaultProgress;
        this.defaultProgress.setContext(context);
    }

    @Override
    public boolean isEnableProgress() {
        return enableProgress;
    }

    @Override
    public void setEnableProgress(boolean enableProgress) {
        this.enableProgress = enableProgress;
    }


    @Override
    public void reset() {
        // containers and certs are cleared again here because closeAllDevice clears them only when
        // a device list exists.
        closeAllDevice();
        containers = null;
        certs = null;
        selectCert = null;
        selectDevice = null;
    }


    @Override
    public void setContext(Context context) {
        this.context = context;
        // Providers added later get the context in addProvider, so calling this early or late both
        // reach every provider.
        for (Provider p : providers) {
            p.setContext(context);
        }
    }

    private String license;

    @Override
    public void setLicense(String license) throws CryptoConfigException {
        this.license = license;
        // The license singleton receives this manager's current context, which is still null if
        // setContext has not been called yet.
        LICENSE.getInstance().setContext(context);
        LICENSE.getInstance().setLicense(license);
    }

    public String getLicense() {
        return license;
    }


    @Override
    public void initialize() {
        Log.d("inited manager", inited + "");
        // With no providers the method returns without setting inited, so a later call after
        // providers are added still initializes them.
        if (this.isInited())
            return;
        if (providers.isEmpty()) {
            return;
        }

        // The UI thread is started before any progress dialog is shown.
        UIThread.startUIThread();//启动主界面的线程

        if (isEnableProgress()) {
            getDefaultProgress().beginProgress("初始化中", "正在初始化数字证书驱动...",
                    0);
        }
        Log.d("Providers", providers.toString());
        for (Provider p : providers) {
            Log.d("Provider", p.toString());
            p.initialize();
        }
        if (isEnableProgress()) {
            getDefaultProgress().endProgress();
        }
        // Set only after every provider's initialize returns; if one throws, inited stays false
        // and the next call starts over.
        inited = true;
    }

    public UIThread getUIThread() {
        return UIThread.getUIThread();
    }

    @Override
    public void finalize() {
        // Providers are finalized only after a completed initialize, but the UI thread is stopped
        // either way.
        if (inited) {
            for (Provider p : providers) {
                p.finalize();
            }
        }
        UIThread.stopUIThread();
        inited = false;
    }


    @Override
    public boolean isInited() {
        return inited;
    }


    @Override
    public List<Device> listDevice() {

        // Listing triggers initialization on demand.
        if (!inited)
            initialize();

        // Closes the devices from the previous listing, which also drops the cached containers and
        // certificates built on them.
        closeAllDevice();
        devices = new ArrayList<Device>();
        for (Provider p : providers) {
            // All devices of all providers are merged into one list in provider order.
            List<? extends Device> ret = p.listDevices();
            for (Device p2 : ret) {
                devices.add(p2);
            }
        }
        return devices;
    }

    @Override
    public List<Device> getDevices() {
        // These getters return the cached lists as they are, null until the matching list method
        // has run.
        return devices;
    }

    @Override
    public List<Container> getContainers() {
        return containers;
    }

    @Override
    public List<Cert> getCerts() {
        return certs;
    }

    @Override
    public void closeAllDevice() {
        // Nothing happens when no listing exists, including clearing containers and certs.
        if (devices != null) {
            for (Device d : devices) {
                d.close();
            }
            devices = null;
            certs = null;
            containers = null;
        }
    }


    @Override
    public List<Container> listContainer() throws DeviceException,
            ConnectionException {
        // A missing device list is built first, which may also initialize the manager.
        if (devices == null) {
            listDevice();
        }
        containers = new ArrayList<Container>();
        for (Device d : devices) {
            // Each device is opened before its containers are read; an exception from one device
            // stops the loop and leaves containers holding only what was gathered so far.
            d.open();
            List<? extends Container> cs = d.listContainer();
            for (Container c : cs) {
                containers.add(c);
            }
        }
        return containers;
    }

    @Override
    public List<Cert> listCert() throws DeviceException,
            ConnectionException {
        if (containers == null)// 枚举证书之前必须先枚举容器
            listContainer();
        certs = new ArrayList<Cert>();
        for (Container c : containers) {
            Cert cert1 = null;
            Cert cert2 = null;
            // Both getCert(true) and getCert(false) are tried, and any exception only leaves that
            // slot null, so one unreadable container does not stop enumeration.
            try {
                cert1 = c.getCert(true);
            } catch (Exception e) {
            }
            try {
                cert2 = c.getCert(false);
            } catch (Exception e) {
            }
            // 过滤重复的证书
            if (cert1 != null && certFilter.filter(cert1)
                    && !isExistCert(cert1))
                certs.add(cert1);
            // The same test as for the first slot; if both calls return the same object, the
            // identity check adds it only once.
            if (cert2 != null && certFilter.filter(cert2)
                    && !isExistCert(cert2))
                certs.add(cert2);
        }
        return certs;
    }

    // 检查证书是否已经存在
    protected boolean isExistCert(Cert cer) {
        // Matches by object identity, not equals, so two distinct objects for one certificate both
        // stay in the list.
        for (Cert c : certs) {
            if (c == cer)
                return true;
        }
        return false;
    }


    // 确保证书已经被读取
    private void checkCertLoaded() throws DeviceException,
            ConnectionException {
        // A null list runs the whole chain listCert, listContainer and listDevice as needed.
        if (certs == null) {
            listCert();
        }
    }

    @Override
    public int getCertCount() throws DeviceException,
            ConnectionException {
        checkCertLoaded();
        return getCerts().size();
    }

    @Override
    public Cert getCert(int index) throws DeviceException,
            NoCertExistException, ConnectionException {
        checkCertLoaded();
        // Negative or too-large indexes raise NoCertExistException rather than an index error.
        if (index < 0 || index >= certs.size()) {
            throw new NoCertExistException();
        } else {
            return getCerts().get(index);
        }
    }


    @Override
    public int getSignCertCount() throws DeviceException,
            ConnectionException {
        checkCertLoaded();
        int ret = 0;
        List<Cert> cs = getCerts();
        for (Cert c : cs) {
            if (c.isSignCert()) {
                ret++;
            }
        }
        return ret;
    }


    @Override
    public Cert getSignCert(int index) throws DeviceException,
            NoCertExistException, ConnectionException {
        checkCertLoaded();
        // The index counts only signing certificates; for a list of encrypt, sign, sign, index 1
        // skips the first entry, counts the second as 0 and returns the third.
        int count = 0;
        List<Cert> cs = getCerts();
        for (Cert c : cs) {
            if (c.isSignCert()) {
                if (count == index)
                    return c;
                count++;
            }
        }
        // Reached for a negative index or one at or beyond the number of signing certificates.
        throw new NoCertExistException();
    }


    @Override
    public int getEncryptCertCount() throws DeviceException,
            ConnectionException {
        checkCertLoaded();
        int ret = 0;
        List<Cert> cs = getCerts();
        for (Cert c : cs) {
            if (c.isEncryptCert()) {
                ret++;
            }
        }
        return ret;
    }


    @Override
    public Cert getEncryptCert(int index) throws DeviceException,
            NoCertExistException, ConnectionException {
        checkCertLoaded();
        int count = 0;
        List<Cert> cs = getCerts();
        for (Cert c : cs) {
            if (c.isEncryptCert()) {
                if (count == index)
                    return c;
                count++;
            }
        }
        throw new NoCertExistException();
    }

    @Override
    public Cert getSelectCert() {
        return selectCert;
    }

    @Override
    public Device getSelectDevice() {
        return selectDevice;
    }


    @Override
    public Cert selectCert(boolean reSelect, CertSelect certSelect)
            throws NoCertExistException, DeviceException, CancelException,
            ConnectionException {

        checkCertLoaded();
        // Without reSelect any cached certificate is returned, whatever its type.
        if (!reSelect && selectCert != null) {
            return selectCert;
        }
        int count = getCertCount();

        // 当前无证书
        if (count == 0) {
            // The stale selection is dropped before throwing so getSelectCert returns null
            // afterwards.
            selectCert = null;
            throw new NoCertExistException();
        }
        // 当前只有一张证书
        else if (count == 1) {
            // A single candidate is chosen without showing the chooser.
            selectCert = getCert(0);
            return selectCert;
        }
        // 当前有多张证书,需要选择证书
        else {

            List<Cert> cs = new ArrayList<Cert>();
            for (int i = 0; i < count; i++) {
                cs.add(getCert(i));
            }

            certSelect.setContext(context);
            // The returned index is used directly against cs, in the order of the cached
            // certificate list.
            int nSel = certSelect.select(cs);
            selectCert = cs.get(nSel);
            return selectCert;
        }
    }

    @Override
    public Cert selectCert(boolean reSelect) throws NoCertExistException,
            DeviceException, CancelException, ConnectionException {
        return selectCert(reSelect, new DefaultCertSelect());
    }

    @Override
    public Cert selectSignCert(boolean reSelect, CertSelect certSelect)
            throws NoCertExistException, DeviceException, CancelException,
            ConnectionException {

        checkCertLoaded();
        // A cached certificate is reused only if it is a signing one; otherwise a new choice is
        // made even without reSelect.
        if (!reSelect && selectCert != null && selectCert.isSignCert()) {
            return selectCert;
        }
        int count = getSignCertCount();

        // 当前无证书
        if (count == 0) {
            selectCert = null;
            throw new NoCertExistException();
        }
        // 当前只有一张证书
        else if (count == 1) {
            selectCert = getSignCert(0);
            return selectCert;
        }
        // 当前有多张证书,需要选择证书
        else {

            List<Cert> cs = new ArrayList<Cert>();
            for (int i = 0; i < count; i++) {
                cs.add(getSignCert(i));
            }

            certSelect.setContext(context);
            int nSel = certSelect.select(cs);
            selectCert = cs.get(nSel);
            return selectCert;
        }
    }

    @Override
    public Cert selectSignCert(boolean reSelect) throws NoCertExistException,
            DeviceException, CancelException {
        return selectSignCert(reSelect, new DefaultCertSelect());
    }

    @Override
    public Cert selectEncryptCert(boolean reSelect, CertSelect certSelect)
            throws NoCertExistException, DeviceException, CancelException {

        checkCertLoaded();
        // A cached certificate is reused only if it is an encryption one; otherwise a new choice
        // is made even without reSelect.
        if (!reSelect && selectCert != null && selectCert.isEncryptCert()) {
            return selectCert;
        }
        int count = getEncryptCertCount();

        // 当前无证书
        if (count == 0) {
            selectCert = null;
            throw new NoCertExistException();
        }
        // 当前只有一张证书
        else if (count == 1) {
            selectCert = getEncryptCert(0);
            return selectCert;
        }
        // 当前有多张证书,需要选择证书
        else {
            List<Cert> cs = new ArrayList<Cert>();
            for (int i = 0; i < count; i++) {
                cs.add(getEncryptCert(i));
            }

            certSelect.setContext(context);
            int nSel = certSelect.select(cs);
            selectCert = cs.get(nSel);
            return selectCert;
        }
    }

    @Override
    public Cert selectEncryptCert(boolean reSelect) throws NoCertExistException, DeviceException,  CancelException {
        return selectEncryptCert(reSelect, new DefaultCertSelect());
    }


    @Override
    public int getDeviceCount() {
        // Listing on demand here can initialize the manager and close devices from no earlier
        // listing, since devices is null.
        if (devices == null) {
            listDevice();
        }
        return devices.size();
    }


    @Override
    public Device getDevice(int index) throws NoDeviceExistException {
        if (devices == null) {
            listDevice();
        }
        if (index < 0 || index >= devices.size()) {
            throw new NoDeviceExistException();
        } else {
            return devices.get(index);
        }
    }


    @Override
    public Device selectDevice(boolean reSelect, DeviceSelect deviceSelect)
            throws NoDeviceExistException, CancelException {

        // Devices are listed before the cached selection is checked, so a first call always
        // enumerates.
        if (devices == null)
            listDevice();

        if (!reSelect && selectDevice != null) {
            return selectDevice;
        }
        int count = getDeviceCount();

        // 当前无设备
        if (count == 0) {
            selectDevice = null;
            throw new NoDeviceExistException();
        }
        // 当前只有一个设备
        else if (count == 1) {
            selectDevice = getDevice(0);
            return selectDevice;
        }
        // 当前有多个设备
        else {

            List<Device> devs = new ArrayList<Device>();
            for (int i = 0; i < count; i++) {
                devs.add(getDevice(i));
            }

            // The chooser gets the manager's current context before it is shown; its returned
            // index picks from devs.
            deviceSelect.setContext(context);
            int nSel = deviceSelect.select(devs);
            selectDevice = devs.get(nSel);
            return selectDevice;
        }
    }

    @Override
    public Device selectDevice(boolean reSelect) throws NoDeviceExistException, CancelException {
        return selectDevice(reSelect, new DefaultDeviceSelect());
    }

    @Override
    public Device createFileDevice(String keyId, FileType ft,
                                   FileDevicePosition pos) throws DeviceException {

        Device ret = null;
        for (Provider p : providers) {
            // Every file provider is asked; with several, the last one's device is returned, and
            // null when none is registered.
            if (p instanceof ProviderFile) {
                ProviderFile pf = (ProviderFile) p;
                ret = pf.createFileDevice(keyId, ft, pos);
            }
        }
        return ret;
    }

    @Override
    public Device createSecureCoreDevice(String deviceID, String userPIN) throws DeviceException {

        Device device = null;
        for (Provider p : providers) {
            // Every secure-core provider is asked; the last result wins, and the result is null
            // when none is registered.
            if (p instanceof ProviderSecureCore) {
                ProviderSecureCore ps = (ProviderSecureCore) p;
                device = ps.createSecureCoreDevice(deviceID, userPIN);
            }
        }
        return device;
    }

    @Override
    public void deleteFileDevice(Device device) throws DeviceException {
        for (Provider p : providers) {
            if (p instanceof ProviderFile) {
                ProviderFile pf = (ProviderFile) p;
                // The device is handed to each file provider for deletion; cached device lists
                // here are not updated.
                pf.deleteFileDevice(device);
            }
        }
    }

    @Override
    public void setFileDevicePosition(String sevicename) throws DeviceException {
        for (Provider p : providers) {
            if (p instanceof ProviderFile) {
                ProviderFile pf = (ProviderFile) p;
                // The position is passed to each file provider.
                pf.setFileDevicePosition(sevicename);
            }
        }
    }

    @Override
    public Device createFileDeviceWithPKCS12(String keyId, FileType ft,
                                             byte[] P12Data, String pass, FileDevicePosition pos)
            throws DeviceException {
        Device ret = null;
        for (Provider p : providers) {
            if (p instanceof ProviderFile) {
                ProviderFile pf = (ProviderFile) p;
                // As with createFileDevice, the last file provider's result is returned, or null
                // with none.
                ret = pf.createFileDeviceWithPKCS12(keyId, ft, P12Data, pass,
                        pos);
            }
        }
        return ret;
    }

    @Override
    public void setDeviceListener(DeviceListener listener) {
        this.listener = listener;
    }

    @Override
    public DeviceListener getDeviceListener() {
        return listener;
    }

    @Override
    public Version getVersion() {
        // A fixed version, 2.0, not read from any configuration.
        return new Version(2, 0);
    }

}
