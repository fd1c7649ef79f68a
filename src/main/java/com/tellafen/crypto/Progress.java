/*
 * Progress indicator contract; Creator gets an implementation from the context's ObjectFactory and
 * binds the context, after which beginProgress and endProgress mark a task's start and end.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.CryptoException;

/**
 * 进度提示
 */
public interface Progress {
	public static class Creator {
		public static Progress create(Context context) throws CryptoException {
			Progress progress = ObjectFactory.getInstance(context).createProgress();
			progress.setContext(context);
			return progress;
		}
	}

	public void setContext(Context context);

	public void beginProgress(String title, String message, int max);

	public void endProgress();
}
