/*
 * Supplies the default concrete type for each object the library asks its factory for:
 * certificates, config factory, provider manager and the UI pieces for certificate and device
 * choice, login, progress and message boxes. Every method except createDigest builds a new
 * instance per call, with nothing cached here.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.CertSelect;
import com.tellafen.crypto.DeviceSelect;
import com.tellafen.crypto.Digest;
import com.tellafen.crypto.Login;
import com.tellafen.crypto.MessageBox;
import com.tellafen.crypto.ObjectFactory;
import com.tellafen.crypto.Progress;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.imp.config.CryptoConfigFactoryImp;
import com.tellafen.crypto.imp.ui.DefaultCertSelect;
import com.tellafen.crypto.imp.ui.DefaultDeviceSelect;
import com.tellafen.crypto.imp.ui.DefaultLogin;
import com.tellafen.crypto.imp.ui.DefaultMessageBox;
import com.tellafen.crypto.imp.ui.DefaultProgress;

/**
 * ObjectFactory的实现，由ObjectFactory.getInstance按类名加载
 */
public class ObjectFactoryImp extends ObjectFactory {

	@Override
	public Cert createCert() {
		return new CertImp();
	}

	@Override
	public CertSelect createCertSelect() {
		return new DefaultCertSelect();
	}

	@Override
	public CryptoConfigFactory createCryptoConfigFactory() {
		return new CryptoConfigFactoryImp();
	}

	@Override
	public DeviceSelect createDeiveSelect() {
		return new DefaultDeviceSelect();
	}

	/**
	 * 没有摘要的实现
	 */
	@Override
	public Digest createDigest() {
		// Callers get null, so any code that obtains a Digest from this factory must handle its
		// absence.
		return null;
	}

	@Override
	public Login createLogin() {
		return new DefaultLogin();
	}

	@Override
	public Progress createProgress() {
		return new DefaultProgress();
	}

	@Override
	public MessageBox createMessageBox() {
		return new DefaultMessageBox();
	}

	@Override
	public ProviderManager createProviderManager() {
		return new ProviderManagerImp();
	}
}
