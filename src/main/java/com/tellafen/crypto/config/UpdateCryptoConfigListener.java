/*
 * Asks the user, through a modal message box, whether to download and install the application
 * called name when its configuration is missing, cannot be parsed or is too old, and on consent
 * fetches the package from url on a background thread. Each of the three callbacks returns 0 when
 * the user picks -2 or the dialog throws, and 2 once the download thread has started. The result
 * of the download itself is discarded. If creating the progress fails in the constructor,
 * downloadAndInstall creates it later.
 */
package com.tellafen.crypto.config;

import android.content.Context;
import android.os.Looper;

import com.tellafen.crypto.MessageBox;
import com.tellafen.crypto.Progress;
import com.tellafen.crypto.util.FileUtil;
import com.tellafen.crypto.util.HttpUtil;
import com.tellafen.crypto.util.LogUtil;
import com.tellafen.crypto.util.PackageUtil;

public class UpdateCryptoConfigListener implements CryptoConfigListener {

	private String name;
	private String packageName;
	private String url;
	private Progress progress;

	public UpdateCryptoConfigListener(String name, String packageName, String url, Context ctx) {
		this.name = name;
		this.packageName = packageName;
		this.url = url;

		// On failure progress stays null and is created again inside downloadAndInstall with the
		// download context.
		try {
			progress = Progress.Creator.create(ctx);
		} catch (Exception e) {

		}
	}
	
	public UpdateCryptoConfigListener(String name, String packageName, String url, Progress progress) {
		this.name = name;
		this.packageName = packageName;
		this.url = url;
		this.progress = progress;
	}
	
	private int downloadAndInstall(Context context) {
		
		// The package is saved in the default cache directory as packageName plus ".apk".
		String file = FileUtil.getDefaultCacheDir(context) + "/" + packageName +".apk";
	
		try {
			if (progress == null) {
				progress = Progress.Creator.create(context);
			}
			// The progress is rebound to the current context because it may have been created with
			// a different one.
			progress.setContext(context);
			HttpUtil.downloadFile(url, file, progress);
		} catch (Exception e) {
			// A failed download is only logged, and installation is not started.
			LogUtil.debug("download", e.getMessage());
			return 0;
		}
	
		PackageUtil.startInstallForResult(context, file);
	
		// 2 means the installer was launched, matching the callbacks' success value.
		return 2;
	}
	
	private void downloadAndInstallInThread(Context context) {
		
		Thread workThread = new Thread(new DownloadThead(context));
		workThread.start();
	}

	public int onNotFoundConfig(Context context) {

		try {
	        	MessageBox mb = MessageBox.Creator.create(context, 
	        			"提示", 
	        			"应用程序 " + name + " 还没有安装,现在要下载安装吗？",
	        			new int[] { -1, -2 });

	        	// doModal blocks until a button is chosen; -2 counts as refusal, and any other
	        	// result counts as consent.
	        	int result = mb.doModal();
	        	
	        	if (result == -2) {
	        		return 0;
	        	}
	        	
	        	downloadAndInstallInThread(context);
	        	return 2;	        	
		
		} catch (Exception e) {
		}

		return 0;
	}

	public int onConfigParseError(Context context) {

		try {
	        	MessageBox mb = MessageBox.Creator.create(context, 
	        			"提示", 
	        			"应用程序 " + name + " 存在问题,需要重新安装，现在要下载安装吗？",
	        			new int[] { -1, -2 });

	        	int result = mb.doModal();
	        	
	        	if (result == -2) {
	        		return 0;
	        	}
	        	
	        	downloadAndInstallInThread(context);
	        	return 2;
	        	
		
		} catch (Exception e) {
		}

		return 0;
	}

	public int onVersionCheckFailed(Context context) {

		try {
	        	MessageBox mb = MessageBox.Creator.create(context, 
	        			"提示", 
	        			"应用程序 " + name + " 版本太旧,现在要下载安装新版本吗？",
	        			new int[] { -1, -2 });

	        	int result = mb.doModal();
	        	
	        	if (result == -2) {
	        		return 0;
	        	}
	        	
	        	downloadAndInstallInThread(context);
	        	return 2;
	        	
		
		} catch (Exception e) {
		}
		
		return 0;

	}
	
	private class DownloadThead implements Runnable 
	{
		Context context;
		
		public DownloadThead(Context context) {
			this.context = context;
		}
		
		public void run() {
			// This new worker thread has no Looper of its own, and Android code that creates
			// Handlers during the download needs one, so it is prepared here once per thread.
			Looper.prepare();
			downloadAndInstall(context);
		}
	}
}
