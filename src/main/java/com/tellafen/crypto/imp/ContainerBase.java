/*
 * Provides the shared behaviour of a key container that lives on a Device: it keeps the device
 * passed to its constructor and leaves key, certificate and signer work to subclasses. The
 * no-argument createSigner picks an algorithm name from getType and hands off to the abstract
 * createSigner(String), while isSupportSignAlg scans the array from supportSignAlgs. Both login
 * overloads return at once when the device reports it is already logged in. Otherwise a Login gets
 * the provider's context and logs in against the device and this container. Change notices go to
 * the listener held by the provider's manager, if one is set.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.DeviceListener;
import com.tellafen.crypto.Login;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.ImportKeyPairException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.SymCryptException;

/**
 * 容器的基类
 */
public abstract class ContainerBase implements Container {

    /**
	 * 设备对象
	 */
    private Device device;

    /**
	 * 构造函数
	 * @param device
	 */
    public ContainerBase(Device device) {
        // The device is stored as given; getDevice, both login overloads and
        // notifyContainerChanged all dereference it, so a null here only fails with a
        // NullPointerException on those later calls.
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    @Override
    abstract public String getType();

    @Override
    abstract public Cert getCert(boolean isSignCert)
        throws NoCertExistException;

    @Override
    abstract public byte[] getPubKey(boolean isSignCert)
        throws ContainerException;

    @Override
    abstract public void setCert(boolean isSignCert, Cert cert)
        throws ImportCertException, LoginException, ConnectionException;

    @Override
    abstract public void generateKeyPair(int bits)
        throws GenKeyPairException, LoginException, ConnectionException;

    @Override
    public Signer createSigner()
        throws SignException, LoginException, ConnectionException {
        // Only the exact strings "RSA" and "SM2" map to a default algorithm; for example an "SM2"
        // container yields createSigner("SM3WithSM2"). Any other type, including a different
        // letter case, throws SignException, and a null type throws on equals.
        if (getType().equals("RSA")) {
            return this.createSigner("SHA1WithRSA");
        } else if (getType().equals("SM2")) {
            return this.createSigner("SM3WithSM2");
        } else {
            throw new SignException();
        }
    }

    @Override
    abstract public Signer createSigner(String algorithm)
        throws SignException, LoginException, ConnectionException;

    @Override
    abstract public AsymCrypter createAsymCrypter(boolean useSignKey)
        throws AsymCryptException, LoginException, ConnectionException;

    @Override
    abstract public String[] supportSignAlgs();

    @Override
    public boolean isSupportSignAlg(String algorithm) {
        // Matching is exact and case-sensitive; an empty supported list gives false, and a null
        // algorithm never matches.
        String[] sas = this.supportSignAlgs();
        for (int i = 0; i < sas.length; i++) {
            if (sas[i].equals(algorithm)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void login(Login login)
        throws LoginException, ConnectionException {
        // When the device is already logged in, the passed Login is neither given a context nor
        // run, so no second prompt happens.
        if (this.getDevice().isLogined()) {
            return;
        }
        // The provider context is handed over before login runs, so the Login has it during that
        // call.
        login.setContext(this.getDevice().getProvider().getContext());
        login.login(this.getDevice(), this);
    }

    @Override
    public void login() throws LoginException, ConnectionException {
        if (this.getDevice().isLogined()) {
            return;
        }
        // The check is repeated here so the default Login is not even fetched from the device when
        // no login is needed.
        this.login(this.getDevice().getDefaultLogin());
    }

    @Override
    public byte[] signHash(byte[] hash)
        throws SignException, ConnectionException, LoginException {
        // The base version signs nothing and returns null, so callers get null unless a subclass
        // overrides it.
        return null;
    }

    /**
	 * 通知容器数据更新
	 */
    protected void notifyContainerChanged(Container c) {
        // The listener is looked up on every call, so one registered later is still reached; with
        // none set the notice is dropped.
        DeviceListener dl = this.device.getProvider().getManager()
            .getDeviceListener();
        if (dl != null) {
            dl.onContainerDataChanged(c);
        }
    }

    @Override
    abstract public void importKeyPair(byte[] publicPart, byte[] privatePart)
        throws ImportKeyPairException, LoginException;

    /**
     * Abstract like importKeyPair, but also takes a wrap algorithm name and a key, and may also
     * fail with symmetric or asymmetric crypt errors.
     */
    public abstract void importWappedKeyPair(String wrapAlg, byte[] publicPart,
        byte[] privatePart, byte[] key)
        throws ImportKeyPairException, AsymCryptException, SymCryptException,
        LoginException, ConnectionException;
}
