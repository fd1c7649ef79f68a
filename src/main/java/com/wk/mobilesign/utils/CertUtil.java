/*
 * Builds a crypto ProviderManager for the context. It adds providers described by
 * assets/crypto.xml, loaded as a class-loader resource, and initializes the manager only when it
 * reports itself uninitialized. It sets the license on every call before returning the manager.
 */
package com.wk.mobilesign.utils;

import android.content.Context;

import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.config.CryptoConfigFactory;

public class CertUtil {
    public static ProviderManager getProviderManager(Context mContext) throws Exception {
        ProviderManager providerManager = ProviderManager.Factory.getInstance(mContext);
        providerManager.addProvidersFromConfig(CryptoConfigFactory.getInstance(mContext).create(
                mContext, mContext.getClass().getClassLoader().getResourceAsStream("assets/crypto.xml")));
        if (!providerManager.isInited()) {
            providerManager.initialize();
        }
        providerManager.setLicense("YOUR_CRYPTO_LICENSE");
        return providerManager;
    }
}
