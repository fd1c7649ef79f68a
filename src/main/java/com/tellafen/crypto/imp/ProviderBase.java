/*
 * Holds the state providers share: the Android context, the owning manager, and an initialized
 * flag that subclasses such as ProviderFile set in initialize.
 */
package com.tellafen.crypto.imp;

import android.content.Context;

import com.tellafen.crypto.Provider;
import com.tellafen.crypto.ProviderManager;

/**
 * Provider基类：保存上下文、所属管理器和初始化状态
 */
public abstract class ProviderBase implements Provider {
	private Context context;
	private ProviderManager manager;
	private boolean initialized = false;

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public ProviderManager getManager() {
		return manager;
	}

	@Override
	public void setManager(ProviderManager manager) {
		this.manager = manager;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	@Override
	public void finalize() {
		setInitialized(false);
	}
}
