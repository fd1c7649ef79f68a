/*
 * Implements the device logic that does not depend on the hardware: cached lists of containers and
 * certificates, lookup by index and kind, certificate selection, login routing and listener
 * notices. Opening, closing, password login, keys and data storage stay abstract. Certificates
 * load lazily: every count, lookup and selection first calls checkCertLoaded, which runs listCert
 * to gather the sign and encrypt certificates of every container. The chosen certificate is kept
 * in selectCert and reused until a forced selection or reset. A reset also clears both caches,
 * logs out and closes the device. Notices and transaction markers go to the manager's listener
 * when one is set.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.CertSelect;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.DeviceListener;
import com.tellafen.crypto.Login;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.FormatDeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.ui.DefaultCertSelect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 设备基类 Description 用来封装一些定型的方法 并通过抽象方法触发记录用户操作的事件
 */
public abstract class DeviceBase implements Device {
	/**
	 * 所属Provider
	 */
	private Provider provider;

	/**
	 * 所有Container
	 */
	protected List<? extends Container> containers;

	/**
	 * 所有证书
	 */
	protected List<Cert> certs;

	/**
	 * 选择的证书
	 */
	private Cert selectCert = null;

	/**
	 * 构造Device
	 * 
	 * @param provider
	 */
	public DeviceBase(Provider provider) {
		// The provider is the source of the manager, listener, default Login, config and context
		// used throughout this class.
		this.provider = provider;
	}

	@Override
	public Provider getProvider() {
		return this.provider;
	}

	@Override
	public void reset() {
		// 设置containers certs为null
		containers = null;
		certs = null;
		// With selectCert cleared, the next select call cannot return the old choice even without
		// forceSelect, and the nulled caches make the next count or lookup call listContainer
		// again.
		selectCert = null;

		// 注销
		logout();

		// 关闭设备
		close();
	}

	@Override
	public String getName() {
		String name;
		try {
			// Falls back to the configured device name only when reading device info throws
			// DeviceException; a null label is returned as is.
			name = this.getDeviceInfo().getLabel();
		} catch (DeviceException e) {
			e.printStackTrace();
			return this.getProvider().getConfig().getDeviceName();
		}

		return name;
	}

	@Override
	public void cspLogin(String password) throws LoginException,
			ConnectionException {
		// Before any certificate list is loaded, the caller's password is used directly.
		if (certs == null) {
			login(password);
			return;
		}
		Iterator<Cert> it = certs.iterator();
		Cert c;

		// Only the first cached certificate is checked. If its subject item (18, 0) equals the
		// literal string, a fixed password literal replaces the caller's. An empty list or any
		// other value uses the caller's password.
		if (it.hasNext()) {
			c = it.next();
			if ("16770000".equals(c.getSubjectItem(18, 0))) {
				login("123456");
			} else {
				login(password);
			}
		} else {
			login(password);
		}
	}

	/**
	 * 通知有容器创建
	 * 
	 * @param c
	 */
	protected void notifyContainerCreated(Container c) {
		// These notices do nothing when the manager holds no listener; the listener is read afresh
		// on each call.
		DeviceListener dl = provider.getManager().getDeviceListener();
		if (dl != null) {
			dl.onContainerCreated(c);
		}
	}

	/**
	 * 通知有容器删除
	 * 
	 * @param device
	 */
	protected void notifyContainerDeleted(Device device) {
		DeviceListener dl = provider.getManager().getDeviceListener();
		if (dl != null) {
			dl.onContainerDeleted(device);
		}
	}

	/**
	 * 通知设备数据更新
	 */
	protected void notifyDataChanged(Device device, String dataName,
			DeviceListener.DataChangeType type) {
		DeviceListener dl = provider.getManager().getDeviceListener();
		if (dl != null) {
			dl.onDeviceDataChanged(device, dataName, type);
		}
	}

	@Override
	public Login getDefaultLogin() {
		return this.getProvider().getManager().getDefaultLogin();
	}

	@Override
	public SymCrypter createSymCrypter(String algorithm, boolean encrypt,
			SKey key) throws SymCryptException, DeviceException {
		// A license that checkLicense rejects (result 0) stops the call with a DeviceException
		// carrying the license message, before any crypter is created.
		LICENSE.CheckLicenseResult cr = LICENSE.getInstance().checkLicense();
		if (cr.getResult() == 0) {
			DeviceException ce = new DeviceException();
			ce.setDetailMessage(cr.getMessage());
			throw ce;
		}

		// A new IV array sized by SymCrypterBase.getIvSize for the algorithm is passed to the
		// four-argument overload, which does the real work.
		byte[] iv = new byte[SymCrypterBase.getIvSize(algorithm)];
		return this.createSymCrypter(algorithm, encrypt, key, iv);
	}

	/**
	 * 检查设备是否已经打开 没有就打开
	 * 
	 * @throws ConnectionException
	 */
	protected void checkDeviceOpened() throws DeviceOpenException,
			ConnectionException {
		// open is tried at most once, then isOpened is checked again, so an open that returns
		// without error but leaves the device closed still ends in DeviceOpenException.
		if (!this.isOpened()) {
			this.open();
		}
		if (!this.isOpened()) {
			throw new DeviceOpenException();
		}
	}

	@Override
	abstract public boolean isOpened();

	@Override
	abstract public void open() throws DeviceOpenException,
			ConnectionException;

	@Override
	abstract public void close();

	@Override
	abstract public DeviceInfo getDeviceInfo() throws DeviceException;

	@Override
	abstract public void format(String adminPassword, String userPassword)
			throws FormatDeviceException, DeviceException;

	@Override
	abstract public void initPassword(String adminPassword, String userPassword)
			throws SetPasswordException, DeviceException;

	@Override
	abstract public void setPassword(String oldPassword, String newPassword)
			throws SetPasswordException, DeviceException, ConnectionException;

	@Override
	public void login(Login login) throws LoginException, ConnectionException {
		// When already logged in, the Login is left untouched; otherwise it gets the provider
		// context and runs against this device with no container (null).
		if (this.isLogined()) {
			return;
		}
		login.setContext(this.getProvider().getContext());
		login.login(this, null);
	}

	@Override
	public void login() throws LoginException, ConnectionException {
		// Delegating keeps the already-logged-in check of login(Login); the default Login comes
		// from the provider's manager.
		this.login(this.getDefaultLogin());
	}

	@Override
	abstract public void login(String Password) throws LoginException,
			ConnectionException;

	@Override
	abstract public boolean isLogined();

	@Override
	abstract public void logout();

	@Override
	abstract public List<? extends Container> listContainer()
			throws DeviceException, ConnectionException;

	@Override
	abstract public Container createContainer(String id)
			throws ContainerException, DeviceException, LoginException;

	@Override
	abstract public void deleteContainer(Container c)
			throws ContainerException, DeviceException, LoginException;

	@Override
	public List<Cert> listCert() throws DeviceException, ConnectionException {
		// Containers are listed from the device only once and kept until reset, but the
		// certificate list is rebuilt on every call, so each call queries every container again.
		if (containers == null) {
			containers = this.listContainer();
		}

		certs = new ArrayList<Cert>();
		for (Container c : containers) {
			// 加签名证书
			try {
				// Each container adds up to two entries, sign first, so two full containers give
				// [sign1, enc1, sign2, enc2]. A missing certificate of either kind is skipped, and
				// any exception, not only NoCertExistException, is swallowed.
				certs.add(c.getCert(true));
			} catch (Exception ex) {
			}

			// 加加密证书
			try {
				certs.add(c.getCert(false));
			} catch (Exception ex) {
			}
		}

		return certs;
	}

	@Override
	public List<Cert> getCerts() {
		// Returns the cached list itself, which is null before listCert has run or after reset;
		// the count and lookup methods go through checkCertLoaded first.
		return certs;
	}

	/**
	 * 确保证书已经加载
	 * 
	 * @throws ConnectionException
	 */
	private void checkCertLoaded() throws DeviceException, ConnectionException {
		// Loads only when the cache is null, so a list that loaded empty is not reloaded.
		if (certs == null) {
			listCert();
		}
	}

	@Override
	public int getCertCount() throws DeviceException, ConnectionException {
		checkCertLoaded();
		return this.getCerts().size();
	}

	@Override
	public Cert getCert(int index) throws DeviceException,
			NoCertExistException, ConnectionException {
		checkCertLoaded();
		// The index is into the combined list; with 3 certificates, 0 to 2 are valid, and 3 or -1
		// throws NoCertExistException.
		if (index < 0 || index >= certs.size()) {
			throw new NoCertExistException();
		}
		return (Cert) this.getCerts().get(index);
	}

	@Override
	public int getSignCertCount() throws DeviceException, ConnectionException {
		checkCertLoaded();
		// A certificate for which both isSignCert and isEncryptCert hold is counted here and in
		// getEncryptCertCount.
		int h = 0;
		List<Cert> certs = this.getCerts();

		// 遍历
		for (Cert c : certs) {
			if (c.isSignCert()) {
				h++;
			}
		}
		return h;
	}

	@Override
	public Cert getSignCert(int index) throws DeviceException,
			NoCertExistException, ConnectionException {
		checkCertLoaded();
		// The index counts sign certificates only. With [sign A, enc B, sign C], index 1 skips B
		// and returns C; a negative or too-large index falls through to NoCertExistException.
		int h = 0;
		List<Cert> certs = this.getCerts();
		for (Cert c : certs) {
			if (c.isSignCert()) {
				if (h == index) {
					return c;
				}
				h++;
			}
		}
		throw new NoCertExistException();
	}

	@Override
	public int getEncryptCertCount() throws DeviceException,
			ConnectionException {
		checkCertLoaded();
		int h = 0;
		List<Cert> certs = this.getCerts();

		// 遍历
		for (Cert c : certs) {
			// Mirrors getSignCertCount, filtering with isEncryptCert.
			if (c.isEncryptCert()) {
				h++;
			}
		}
		return h;
	}

	@Override
	public Cert getEncryptCert(int index) throws DeviceException,
			NoCertExistException, ConnectionException {
		checkCertLoaded();
		// Same walk as getSignCert, over encrypt certificates only.
		int h = 0;
		List<Cert> certs = this.getCerts();
		for (Cert c : certs) {
			if (c.isEncryptCert()) {
				if (h == index) {
					return c;
				}
				h++;
			}
		}
		throw new NoCertExistException();
	}

	@Override
	public Cert getSelectCert() {
		return selectCert;
	}

	@Override
	public Cert selectCert(boolean forceSelect, CertSelect certSelect)
			throws NoCertExistException, DeviceException, CancelException,
			ConnectionException {
		// Certificates load before the remembered choice is checked, so even a call that returns
		// the cached certificate may first run listCert.
		checkCertLoaded();

		// 不需要重新选择 且已经选择
		if (!forceSelect && selectCert != null) {
			// Without forceSelect any earlier choice is reused, whatever its kind.
			return selectCert;
		}

		int count = this.getCertCount();
		// 没有证书
		if (count == 0) {
			// The old choice is cleared before throwing, so later calls cannot return it.
			selectCert = null;
			throw new NoCertExistException();
		}

		// 只有一张
		if (count == 1) {
			// A single certificate is taken without consulting certSelect, so the selector is
			// used, and given the context, only when there are two or more.
			this.selectCert = this.getCert(0);
			return selectCert;
		}

		// 有多个
		List<Cert> l = new ArrayList<Cert>();
		for (int i = 0; i < count; i++) {
			l.add(this.getCert(i));
		}
		certSelect.setContext(this.getProvider().getContext());
		// The returned index picks from l; a value outside 0 to size-1 makes get throw
		// IndexOutOfBoundsException.
		int ci = certSelect.select(l);
		selectCert = l.get(ci);
		return selectCert;
	}

	@Override
	public Cert selectCert(boolean forceSelect) throws NoCertExistException,
			DeviceException, CancelException, ConnectionException {
		// A new DefaultCertSelect is created on every call.
		return this.selectCert(forceSelect, new DefaultCertSelect());
	}

	@Override
	public Cert selectSignCert(boolean forceSelect, CertSelect certSelect)
			throws NoCertExistException, DeviceException, CancelException,
			ConnectionException {
		checkCertLoaded();
		// The remembered choice is reused only if it is a sign certificate. Otherwise the choice
		// is made among sign certificates and replaces selectCert, which selectCert and
		// selectEncryptCert share.
		if (!forceSelect && selectCert != null && selectCert.isSignCert()) {
			return selectCert;
		}

		int count = this.getSignCertCount();
		if (count == 0) {
			// This also drops a remembered certificate of the other kind, e.g. an encrypt choice
			// is lost when no sign certificate exists.
			selectCert = null;
			throw new NoCertExistException();
		}

		if (count == 1) {
			selectCert = this.getSignCert(0);
			return selectCert;
		}

		List<Cert> l = new ArrayList<Cert>();
		for (int i = 0; i < count; i++) {
			l.add(this.getSignCert(i));
		}
		certSelect.setContext(this.getProvider().getContext());
		int ci = certSelect.select(l);
		selectCert = l.get(ci);
		return selectCert;
	}

	@Override
	public Cert selectSignCert(boolean forceSelect) throws NoCertExistException,
			DeviceException, CancelException, ConnectionException {
		return this.selectSignCert(forceSelect, new DefaultCertSelect());
	}

	@Override
	public Cert selectEncryptCert(boolean forceSelect, CertSelect certSelect)
			throws NoCertExistException, DeviceException, CancelException,
			ConnectionException {
		checkCertLoaded();
		// Same flow as selectSignCert, limited to encrypt certificates and reusing the choice only
		// when it is one.
		if (!forceSelect && selectCert != null && selectCert.isEncryptCert()) {
			return selectCert;
		}

		int count = this.getEncryptCertCount();
		if (count == 0) {
			selectCert = null;
			throw new NoCertExistException();
		}

		if (count == 1) {
			selectCert = this.getEncryptCert(0);
			return selectCert;
		}

		List<Cert> l = new ArrayList<Cert>();
		for (int i = 0; i < count; i++) {
			l.add(this.getEncryptCert(i));
		}
		certSelect.setContext(this.getProvider().getContext());
		int ci = certSelect.select(l);
		selectCert = l.get(ci);
		return selectCert;
	}

	@Override
	public Cert selectEncryptCert(boolean forceSelect)
			throws NoCertExistException, DeviceException, CancelException,
			ConnectionException {
		return this.selectEncryptCert(forceSelect, new DefaultCertSelect());
	}

	@Override
	abstract public int getKeystoreVersion();

	@Override
	abstract public String[] supportSymCryptAlgs();

	@Override
	public boolean isSupportSymCryptAlg(String algorithm) {
		// Exact, case-sensitive match against supportSymCryptAlgs; an empty array gives false.
		String[] sas = this.supportSymCryptAlgs();
		for (int i = 0; i < sas.length; i++) {
			if (sas[i].equals(algorithm)) {
				return true;
			}
		}
		return false;
	}

	@Override
	abstract public SymCrypter createSymCrypter(String algorithm,
			boolean encrypt, SKey key, byte[] iv) throws SymCryptException,
			DeviceException;

	@Override
	abstract public SKey generateKey(String name, String algorithm)
			throws KeyException, DeviceException;

	@Override
	abstract public SKey importKey(String name, String algorithm, byte[] keyData)
			throws KeyException, DeviceException;

	@Override
	abstract public SKey getKey(String name) throws KeyException,
			DeviceException;

	@Override
	abstract public void deleteKey(SKey key) throws KeyException,
			DeviceException;

	@Override
	abstract public void writeData(String dataName, byte[] data,
			boolean forceWrite) throws DataException, DeviceException,
			LoginException, ConnectionException;

	@Override
	abstract public byte[] readData(String dataName) throws DataException,
			DeviceException, LoginException;

	@Override
	abstract public void deleteData(String dataName) throws DataException,
			DeviceException, LoginException, ConnectionException;

	@Override
	abstract public String[] enumData() throws DataException, DeviceException;

	@Override
	abstract public byte[] getRandom(int size) throws DeviceException;

	@Override
	public void beginTrans(String transName) {
		// These markers only notify the listener; with none set, beginTrans and endTrans do
		// nothing, and nothing here checks that they come in pairs.
		DeviceListener dl = provider.getManager().getDeviceListener();
		if (dl != null) {
			dl.onBeginTrans(this, transName);
		}
	}

	@Override
	public void endTrans(String transName, boolean result) {
		DeviceListener dl = provider.getManager().getDeviceListener();
		if (dl != null) {
			dl.onEndTrans(this, transName, result);
		}
	}
}
