/*
 * Builds a crypto provider manager for the given context. It loads providers from the
 * assets/crypto.xml resource, initializes the manager if needed, then applies the app licence
 * string before returning it.
 */
package com.wk.mobilesignaar.utils;

import android.content.Context;

import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.wk.mobilesignaar.R;

public class CertUtil {

    public static ProviderManager getProviderManager(Context context) throws Exception {
        ProviderManager manager = ProviderManager.Factory.getInstance(context);
        manager.addProvidersFromConfig(CryptoConfigFactory.getInstance(context).create(context, context.getClass().getClassLoader().getResourceAsStream("assets/crypto.xml")));
        // Initialization runs only when the manager does not already report itself inited, so
        // repeated calls do not initialize it again.
        if(!manager.isInited()) {
            manager.initialize();
        }
        // As MyApplication: a rejected licence is only printed (symmetric crypto then refuses).
        try {
            manager.setLicense(context.getResources().getString(R.string.app_license));
        } catch (CryptoConfigException e) {
            e.printStackTrace();
        }

        return manager;
    }
}
