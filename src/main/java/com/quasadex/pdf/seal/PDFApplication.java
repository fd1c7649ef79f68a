/*
 * Holds the app's shared state and a static facade over the certificate middleware and the seal
 * service. At startup a background thread initializes the crypto providers from crypto.xml, loads
 * signing certificates into mCertList and then builds mSealList from them, so seals are always
 * loaded after certificates. The async methods wrap these loads and the server calls in
 * AsyncTasks, turning failures into a PDFException handed to an AsyncTaskListener on the UI
 * thread. resetSealProviderManager empties both lists, so install, uninstall and edition changes
 * leave callers to reload. Font typefaces and the document outline are cached here as well.
 */
package com.quasadex.pdf.seal;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.artifex.mupdf.OutlineItem;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.DeviceException;
import com.quasadex.base.SealManager;
import com.quasadex.base.server.HttpException;
import com.quasadex.base.server.ResponseDataException;
import com.quasadex.base.server.ServerResponseException;
import com.quasadex.base.server.request.LogRequest;
import com.quasadex.pdf.seal.global.PDFCert;
import com.quasadex.pdf.seal.global.PDFSeal;
import com.quasadex.pdf.seal.util.FLog;
import com.quasadex.seseal.ISealParser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org3.bouncycastle.jce.provider.BouncyCastleProvider;

public class PDFApplication extends Application {

	/**
	 * Set in onCreate; getMetrics, getConfig, getCertProviderManager and the other helpers that
	 * read it need onCreate to have run first.
	 */
	private static Context _context;
	private static SealManager mSealManager = null;

	/**
	 * Filled by appendCertList with one PDFCert per signing certificate, each carrying its index
	 * in provider order; seal loading iterates this list.
	 */
	private static List<PDFCert> mCertList = new ArrayList<>();
	/**
	 * Every seal found for the loaded certificates; each PDFSeal is also added to its own
	 * certificate's list.
	 */
	private static List<PDFSeal> mSealList = new ArrayList<>();

	public static String model = Build.MODEL;
	/**
	 * Set to true for any model not matched by the stylus checks in onCreate.
	 */
	public static boolean isPhone = false;
	public static float pdfWidth = 0.0f;
	public static float pdfHeight = 0.0f;

	public static int Width = 0;
	public static int Height = 0;

	/**
	 * Reads from the application context, so it throws if called before onCreate has set _context.
	 */
	public static DisplayMetrics getMetrics() {
		final DisplayMetrics dm = _context.getResources().getDisplayMetrics();
		return dm;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_context = getApplicationContext();
		mSealManager = new SealManager(_context);
		// Initialization runs off the main thread so device and network access does not block
		// startup; code that reads the lists right after launch may still find them empty.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					FLog.e("开始初始化中间件");
					// This must succeed before loading; a CryptoException or IOException here
					// skips both loads and the BouncyCastle registration.
					getCertProviderManager();
					FLog.e("初始化中间件成功");
					try {
						FLog.e("开始加载证书");
						loadCerts();
						loadSeals();
						FLog.e("证书加载完成");
					} catch (PDFException e) {
						e.printStackTrace();
					}
					Security.addProvider(new BouncyCastleProvider());
				} catch (CryptoException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
		// 已知平板机型需要开放手写笔输入设备的权限
		if (model.equals("D1B")) {
			// The leading space in the path is required because upgradeRootPermission appends it
			// directly to "chmod 777", giving "chmod 777 /dev/input/event5".
			upgradeRootPermission(" /dev/input/event5");
		} else if (model.contains("EBEN")) {
			upgradeRootPermission(" /dev/input/event6");
		} else if (model.contains("BAH2")) {
			upgradeRootPermission(" /dev/input/event6");
		} else {
			isPhone = true;
		}
		// Runs on the main thread, independent of the certificate thread started above.
		loadFontTypeface(_context);
	}

	/**
	 * Valid only after onCreate, and the cast assumes the application context is this class.
	 */
	public synchronized static PDFApplication getContext() {
		return (PDFApplication) _context;
	}

	/**
	 * Wraps each signing certificate from the provider manager as a PDFCert with its position i;
	 * for example, a count of 2 yields entries with indices 0 and 1. Device, crypto and other
	 * failures all become PDFException code 1, with the device case logging the detail message.
	 */
	private static void appendCertList() throws PDFException {
		try {
			ProviderManager mProviderManager = getCertProviderManager();
			int count = mProviderManager.getSignCertCount();
			Log.e("count________________",count+"");
			// Appends without clearing; loadCerts is what empties the list first.
			for (int i = 0; i < count; i++) {
				Cert c = mProviderManager.getSignCert(i);
				PDFCert cert = new PDFCert(c, i);
				mCertList.add(cert);
			}
		} catch (DeviceException e) {
			e.printStackTrace();
			FLog.e("获取证书设备发生异常: %s", e.getDetailMessage());
			throw new PDFException(1, "证书设备操作异常");
		} catch (CryptoException e) {
			e.printStackTrace();
			FLog.e("获取证书发生异常: %s", e.getMessage());
			throw new PDFException(1, "证书操作异常");
		} catch (Exception e) {
			e.printStackTrace();
			FLog.e("获取证书异常: %s", e.getMessage());
			throw new PDFException(1, e.getMessage());
		}
	}

	/**
	 * Fetches the seal parsers for one certificate from the given URL and registers each seal both
	 * on the certificate and in mSealList. Server, response-data and HTTP failures map to
	 * PDFException code 3, and the network case keeps the original message after a line break;
	 * crypto, IO and anything else map to code 1.
	 */
	private static void appendSealList(PDFCert pdfCert,String url) throws PDFException {
		try {
			List<ISealParser> seallist = mSealManager.getSealParserListByCert(pdfCert.getSignCert(),url);
			for(ISealParser parser : seallist) {
				PDFSeal seal = new PDFSeal(parser, pdfCert);
				pdfCert.addSealToList(seal);
				mSealList.add(seal);
			}
		} catch (CryptoException e) {
			e.printStackTrace();
			FLog.e("加密类型异常: %s", e.getDetailMessage());
			throw new PDFException(1, "获取证书签章加密类型异常");
		} catch (IOException e) {
			e.printStackTrace();
			FLog.e("IO类型异常: %s", e.getMessage());
			throw new PDFException(1, "获取证书签章IO类型异常");
		} catch (ServerResponseException e) {
			e.printStackTrace();
			FLog.e(e.getMessage());
			throw new PDFException(3, "服务器响应异常, 无法获取签章");
		} catch (ResponseDataException e) {
			e.printStackTrace();
			FLog.e(e.getMessage());
			throw new PDFException(3, "响应数据异常, 无法获取签章");
		} catch (HttpException e) {
			e.printStackTrace();
			FLog.e(e.getMessage());
			throw new PDFException(3, "网络异常, 无法获取签章\r\n" + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			FLog.e("异常: %s", e.getMessage());
			throw new PDFException(1, "获取证书签章异常");
		}
	}
	/**
	 * Uses the same error mapping and registration as the URL overload, but lets SealManager
	 * choose the source.
	 */
	private static void appendSealList(PDFCert pdfCert) throws PDFException {
		try {
			List<ISealParser> seallist = mSealManager.getSealParserListByCert(pdfCert.getSignCert());
			for(ISealParser parser : seallist) {
				PDFSeal seal = new PDFSeal(parser, pdfCert);
				pdfCert.addSealToList(seal);
				mSealList.add(seal);
			}
		} catch (CryptoException e) {
			e.printStackTrace();
			FLog.e("加密类型异常: %s", e.getDetailMessage());
			throw new PDFException(1, "获取证书签章加密类型异常");
		} catch (IOException e) {
			e.printStackTrace();
			FLog.e("IO类型异常: %s", e.getMessage());
			throw new PDFException(1, "获取证书签章IO类型异常");
		} catch (ServerResponseException e) {
			e.printStackTrace();
			FLog.e(e.getMessage());
			throw new PDFException(3, "服务器响应异常, 无法获取签章");
		} catch (ResponseDataException e) {
			e.printStackTrace();
			FLog.e(e.getMessage());
			throw new PDFException(3, "响应数据异常, 无法获取签章");
		} catch (HttpException e) {
			e.printStackTrace();
			FLog.e(e.getMessage());
			throw new PDFException(3, "网络异常, 无法获取签章\r\n" + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			FLog.e("异常: %s", e.getMessage());
			throw new PDFException(1, "获取证书签章异常");
		}
	}

	/**
	 * Returns the parsers without wrapping or storing them, using the same error codes as
	 * appendSealList.
	 */
	private static List<ISealParser> getSealParserList(PDFCert pdfCert) throws PDFException {
		try {
			return mSealManager.getSealParserListByCert(pdfCert.getSignCert());
		} catch (CryptoException e) {
			e.printStackTrace();
			FLog.e("加密类型异常: %s", e.getDetailMessage());
			throw new PDFException(1, "获取证书签章加密类型异常");
		} catch (IOException e) {
			e.printStackTrace();
			FLog.e("IO类型异常: %s", e.getMessage());
			throw new PDFException(1, "获取证书签章IO类型异常");
		} catch (ServerResponseException e) {
			e.printStackTrace();
			FLog.e(e.getMessage());
			throw new PDFException(3, "服务器响应异常, 无法获取签章");
		} catch (ResponseDataException e) {
			e.printStackTrace();
			FLog.e(e.getMessage());
			throw new PDFException(3, "响应数据异常, 无法获取签章");
		} catch (HttpException e) {
			e.printStackTrace();
			FLog.e(e.getMessage());
			throw new PDFException(3, "网络异常, 无法获取签章\r\n" + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			FLog.e("异常: %s", e.getMessage());
			throw new PDFException(1, "获取证书签章异常");
		}
	}

	/**
	 * Does nothing for null or for an IPDFCert that is not a PDFCert. Otherwise it logs the
	 * signing certificate in to the seal server URL from the config and reports every failure as
	 * code 1.
	 */
	public static void loginSealServer(IPDFCert pdfCert) throws PDFException {
		if(pdfCert != null) {
			if(pdfCert instanceof PDFCert) {
				Cert cert = ((PDFCert) pdfCert).getSignCert();
				try {
					String sealserver = getConfig().getSealServerURL();
					mSealManager.loginService(cert, sealserver);
				} catch (ResponseDataException e) {
					FLog.e("服务器返回异常:" + e.getMessage());
					throw new PDFException(1, e.getMessage());
				} catch (ServerResponseException e) {
					FLog.e("服务器响应异常:" + e.getMessage());
					throw new PDFException(1, e.getMessage());
				} catch (HttpException e) {
					FLog.e("网络请求失败:" + e.getMessage());
					throw new PDFException(1, e.getMessage());
				} catch (CryptoException e) {
					FLog.e("证书设备异常:" + e.getDetailMessage());
					throw new PDFException(1, e.getDetailMessage());
				} catch (Exception e) {
					FLog.e("未知异常:" + e.getMessage());
					throw new PDFException(1, e.getMessage());
				}
			}
		}
	}

	/**
	 * Only seal edition 2 sends anything; any other edition returns without a call.
	 */
	public static void sendLogToSealServer(IPDFCert pdfCert, LogRequest logRequestData) throws PDFException {
		int edition = getConfig().getSealEdition();
		if(2 == edition) {
			try {
				mSealManager.logToSealServer(logRequestData);
			} catch (HttpException e) {
				e.printStackTrace();
				throw new PDFException(1, e.getMessage());
			} catch (ServerResponseException e) {
				e.printStackTrace();
				throw new PDFException(1, e.getMessage());
			} catch (ResponseDataException e) {
				e.printStackTrace();
				throw new PDFException(1, e.getMessage());
			}
		}
	}
	/**
	 * As with logging, only edition 2 verifies, and the request is stamped with the current time.
	 */
	public static void verifySealInSealServer(String signedData, int signedType) throws PDFException {
		int edition = getConfig().getSealEdition();
		if(2 == edition) {
			try {
				mSealManager.verifySealInServer(signedData, signedType, new Date());
			} catch (HttpException e) {
				e.printStackTrace();
				throw new PDFException(1, e.getMessage());
			} catch (ServerResponseException e) {
				e.printStackTrace();
				throw new PDFException(1, e.getMessage());
			} catch (ResponseDataException e) {
				e.printStackTrace();
				throw new PDFException(1, e.getMessage());
			}
		}
	}

	/**
	 * Returns 0 for editions other than 2 and when the server answers with error 6. Other failures
	 * become code 3, with a reason placed before the message.
	 */
	public static int getSealStatusInSealServer(IPDFSeal seal) throws PDFException {
		int edition = getConfig().getSealEdition();
		if(2 == edition) {
			try {
				String sealSN = seal.getSerialNumber();
				Date time = new Date();
				// Sends the current time as epoch milliseconds.
				return mSealManager.getSealStatusInSealServer(sealSN, time.getTime());
			} catch (HttpException e) {
				e.printStackTrace();
				throw new PDFException(3, "获取签章状态网络异常 " + e.getMessage());
			} catch (ServerResponseException e) {
				e.printStackTrace();
				// 错误码6: 服务器上不存在该签章
				if(6 == e.getError()) {
					FLog.e("签章服务器不存在该签章");
					return 0;
				} else {
					throw new PDFException(3, "获取签章状态服务器响应异常 " + e.getMessage());
				}
			} catch (ResponseDataException e) {
				e.printStackTrace();
				throw new PDFException(3, "获取签章状态数据解析失败 " + e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				throw new PDFException(3, "获取签章状态异常 " + e.getMessage());
			}
		}
		return 0;
	}

	/**
	 * Always rebuilds from the provider manager; the size check only skips clearing a list that is
	 * already empty.
	 */
	public static void loadCerts() throws PDFException {
		if(mCertList.size() != 0){
			mCertList.clear();
		}
		appendCertList();
	}

	/**
	 * Clears the global seal list and refills it from every loaded certificate, so loadCerts must
	 * run first or the result stays empty.
	 */
	public static void loadSeals() throws PDFException {
		if(mSealList.size() != 0){
			mSealList.clear();
		}
		int edition = getConfig().getSealEdition();
		if(1 == edition) {
			for (PDFCert pdfCert : mCertList) {
				appendSealList(pdfCert);
			}
		} else {
			for (PDFCert pdfCert : mCertList) {
				appendSealList(pdfCert);
			}
		}
	}

	/**
	 * Replaces the global seal list with just this certificate's seals.
	 */
	public static void loadSeals(PDFCert pdfCert) throws PDFException {
		if(mSealList.size() != 0){
			mSealList.clear();
		}
		int edition = getConfig().getSealEdition();
		if(1 == edition) {
				appendSealList(pdfCert);
		} else {
				appendSealList(pdfCert);
		}
	}

	/**
	 * Looks the certificate up by given name, and because the loop has no break, the last match is
	 * used when several share a name. With no match it shows a toast and returns normally instead
	 * of throwing, which needs _context and a thread with a Looper.
	 */
	public static void loadSeals(String certG) throws PDFException {
		PDFCert pdfCert = null;
		if(mSealList.size() != 0){
			mSealList.clear();
		}
		for (PDFCert p:mCertList) {
			if(p.getCertGivenName().equals(certG))
				pdfCert = p;
		}
		if(pdfCert != null) {
			int edition = getConfig().getSealEdition();
			if (1 == edition) {
				appendSealList(pdfCert);
			} else {
				appendSealList(pdfCert);
			}
		}
		else{
			Toast.makeText(_context,"获取签章列表失败",Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Unlike the other loaders, this one keeps a non-empty seal list and returns at once, so
	 * repeated calls do nothing until the list is cleared, for example by
	 * resetSealProviderManager. Edition 1 ignores url; any other edition passes it on.
	 */
	public static void loadSeals(List<PDFCert> list, String url) throws PDFException {
		if(mSealList.size() != 0){
			return;
		}
		int edition = getConfig().getSealEdition();
		if(1 == edition) {
			for (PDFCert pdfCert : list) {
				appendSealList(pdfCert);
			}
		} else {
			for (PDFCert pdfCert : list) {
				appendSealList(pdfCert,url);
			}
		}
	}

	/**
	 * Each field holds the latest task of its kind, so a new request or a Cancel method can stop
	 * the previous one.
	 */
	private static AsyncTask<Void, Void, PDFException> mAsyncInstallTask = null;
	private static AsyncTask<Void, Void, PDFException> mAsyncUninstallTask = null;
	private static AsyncTask<Void, Void, PDFException> mAsyncLoadSealTask = null;
	private static AsyncTask<Void, Void, PDFException> mAsyncModifyPasswordTask = null;

	/**
	 * cancel(true) may interrupt the background thread; clearing the field lets a later request
	 * start fresh.
	 */
	public static void asyncLoadSealsCancel() {
		if(mAsyncLoadSealTask != null) {
			mAsyncLoadSealTask.cancel(true);
			mAsyncLoadSealTask = null;
		}
	}
	/**
	 * Cancels any running load task, then reloads certificates and seals in the background. The
	 * outcome comes back as a PDFException or null and is dispatched on the UI thread.
	 */
	public static void asyncLoadSeals(AsyncTaskListener listener) {
		if(mAsyncLoadSealTask != null) {
			mAsyncLoadSealTask.cancel(true);
			mAsyncLoadSealTask = null;
		}
		mAsyncLoadSealTask = new AsyncTask<Void, Void, PDFException>() {
			@Override
			protected PDFException doInBackground(Void... voids) {
				try {
					loadCerts();
					loadSeals();
					return null;
				} catch (PDFException e) {
					return e;
				}
			}

			@Override
			protected void onPreExecute() {
				listener.onExecutePre();
			}

			@Override
			protected void onPostExecute(PDFException e) {
				// A cancelled task never reports to the listener.
				if(isCancelled()) {
					return;
				}
				if(e == null) {
					listener.onExecuteSuccess();
				} else {
					listener.onExecuteFail(e);
				}
			}
		};
		mAsyncLoadSealTask.execute();
	}

	/**
	 * isFind and pdfCert are one-element arrays so the anonymous task can write to them, since
	 * captured locals must be effectively final.
	 */
	public static void asyncLoadSeals(String certG,AsyncTaskListener listener) {
		final boolean[] isFind = new boolean[] {false};
		final PDFCert[] pdfCert = new PDFCert[]{null};
		if(mAsyncLoadSealTask != null) {
			mAsyncLoadSealTask.cancel(true);
			mAsyncLoadSealTask = null;
		}
		mAsyncLoadSealTask = new AsyncTask<Void, Void, PDFException>() {
			@Override
			protected PDFException doInBackground(Void... voids) {
				try {
					for (PDFCert p:mCertList) {
						if(p.getCertGivenName().equals(certG)) {
							isFind[0] = true;
							pdfCert[0] = p;
						}
					}
					// Certificates are reloaded only when the cached list lacks the name, which
					// saves a provider round trip when it is already there.
					if(!isFind[0]){
						loadCerts();
						for (PDFCert p:mCertList) {
							if(p.getCertGivenName().equals(certG)) {
								isFind[0] = true;
								pdfCert[0] = p;
							}
						}
					}
					// If no certificate matches even after the reload, null is passed on, the
					// lookup inside appendSealList's try fails, and the resulting PDFException
					// reaches onExecuteFail.
					loadSeals(pdfCert[0]);
					return null;
				} catch (PDFException e) {
					return e;
				}
			}

			@Override
			protected void onPreExecute() {
				listener.onExecutePre();
			}

			@Override
			protected void onPostExecute(PDFException e) {
				if(isCancelled()) {
					return;
				}
				if(e == null) {
					listener.onExecuteSuccess();
				} else {
					listener.onExecuteFail(e);
				}
			}
		};
		mAsyncLoadSealTask.execute();
	}
	/**
	 * Loads seals for a caller-supplied certificate list, subject to the early return in
	 * loadSeals(List, String) when seals are already loaded.
	 */
	public static void asyncLoadSeals( String url, List <PDFCert> list, AsyncTaskListener listener) {
		if(mAsyncLoadSealTask != null) {
			mAsyncLoadSealTask.cancel(true);
			mAsyncLoadSealTask = null;
		}
		mAsyncLoadSealTask = new AsyncTask<Void, Void, PDFException>() {
			@Override
			protected PDFException doInBackground(Void... voids) {
				try {
					loadSeals(list, url);
					return null;
				} catch (PDFException e) {
					return e;
				}
			}

			@Override
			protected void onPreExecute() {
				listener.onExecutePre();
			}

			@Override
			protected void onPostExecute(PDFException e) {
				if(isCancelled()) {
					return;
				}
				if(e == null) {
					listener.onExecuteSuccess();
				} else {
					listener.onExecuteFail(e);
				}
			}
		};
		mAsyncLoadSealTask.execute();
	}



	/**
	 * Returns a new list, so callers can change it without touching mCertList, though the entries
	 * are the same objects.
	 */
	public static List<IPDFCert> getCertList() {
		List<IPDFCert> ret = new ArrayList<>();
		for (PDFCert pdfCert : mCertList) {
			ret.add(pdfCert);
		}
		return ret;
	}
	/**
	 * Compares against whichever of given name and common name is longer, and the common name wins
	 * ties; for example, with given "AB" and common "ABCD" the key is "ABCD". Returns the first
	 * match, or null if there is none.
	 */
	public static PDFCert getCert(String certName){
		PDFCert certret = null;
		String key;
		for (PDFCert pdfCert : mCertList) {
			if(pdfCert.getCertGivenName().length() > pdfCert.getCertCommonName().length()){
				key = pdfCert.getCertGivenName();
			} else {
				key = pdfCert.getCertCommonName();
			}
			if(key.equals(certName)){
				certret = pdfCert;
				break;
			}
		}
		return certret;
	}
	/**
	 * Same copy behaviour as getCertList.
	 */
	public static List<IPDFSeal> getSealList() {
		List<IPDFSeal> ret = new ArrayList<>();
		for (PDFSeal pdfSeal : mSealList) {
			ret.add(pdfSeal);
		}
		return ret;
	}

	public static void asyncInstallSealCancel() {
		if(mAsyncInstallTask != null) {
			mAsyncInstallTask.cancel(true);
			mAsyncInstallTask = null;
		}
	}

	/**
	 * Installs the seal identified by requestSN in the background. A server-response failure is
	 * reported with a fixed message asking the user to check the code or have an administrator
	 * regenerate it; other failures keep their own message, all as code 1.
	 */
	public static void asyncInstallSeal(final String requestSN, AsyncTaskListener listener) {
		if(mAsyncInstallTask != null) {
			mAsyncInstallTask.cancel(true);
			mAsyncInstallTask = null;
		}
		mAsyncInstallTask = new AsyncTask<Void, Void, PDFException>() {
			@Override
			protected PDFException doInBackground(Void... voids) {
				try {
					mSealManager.installSeal(requestSN);
					return null;
				} catch (ResponseDataException e) {
					FLog.e("服务器返回异常:" + e.getMessage());
					return new PDFException(1, e.getMessage());
				} catch (ServerResponseException e) {
					FLog.e("服务器响应异常:" + e.getMessage());
					return new PDFException(1, "获取码输入错误，请确认或者联系管理员重新生成");
				} catch (HttpException e) {
					FLog.e("网络请求失败:" + e.getMessage());
					return new PDFException(1, e.getMessage());
				} catch (CryptoException e) {
					FLog.e("证书设备异常:" + e.getDetailMessage());
					return new PDFException(1, e.getDetailMessage());
				} catch (IOException e) {
					FLog.e("证书设备IO异常:" + e.getMessage());
					return new PDFException(1, e.getMessage());
				} catch (Exception e) {
					FLog.e("未知异常:" + e.getMessage());
					return new PDFException(1, e.getMessage());
				}
			}

			@Override
			protected void onPreExecute() {
				listener.onExecutePre();
			}

			@Override
			protected void onPostExecute(PDFException e) {
				if(isCancelled()) {
					return;
				}
				if(e == null) {
					// Success empties both lists and resets the providers before the listener is
					// told, so the listener must reload certificates and seals.
					resetSealProviderManager();
					listener.onExecuteSuccess();
				} else {
					listener.onExecuteFail(e);
				}
			}
		};
		mAsyncInstallTask.execute();
	}

	public static void asyncUninstallSealCancel() {
		if(mAsyncUninstallTask != null) {
			mAsyncUninstallTask.cancel(true);
			mAsyncUninstallTask = null;
		}
	}

	/**
	 * Everything before the task runs on the calling thread: the seal must be a PDFSeal bound to a
	 * PDFCert, and the user must log in through a dialog shown on activityContext. These early
	 * failures call onExecuteFail without onExecutePre.
	 */
	public static void asyncUninstallSeal(Context activityContext, IPDFSeal pdfSeal, AsyncTaskListener listener) {
		if(!(pdfSeal instanceof PDFSeal)) {
			listener.onExecuteFail(new PDFException(1, "错误的签章对象"));
			return;
		}
		final PDFSeal sealInfo = (PDFSeal) pdfSeal;
		IPDFCert cert;
		try {
			cert = sealInfo.getBindingCert();
		} catch (PDFException e1) {
			listener.onExecuteFail(new PDFException(1, "无法获取证书对象"));
			return;
		}
		if(cert == null || !(cert instanceof PDFCert)) {
			listener.onExecuteFail(new PDFException(1, "无法获取证书对象"));
			return;
		}
		final PDFCert certInfo = (PDFCert) cert;
		try {
			certInfo.showLoginDialog(activityContext, "废除签章 数字证书登录", true, false);
		} catch (PDFException ue) {
			// A PDFException from the dialog is treated as the user cancelling and is reported as
			// code 5.
			listener.onExecuteFail(new PDFException(5, "用户取消操作"));
			return;
		} catch (Exception e) {
			FLog.e("登录异常" + e.getMessage());
			return;
		}
		if(mAsyncUninstallTask != null) {
			mAsyncUninstallTask.cancel(true);
			mAsyncUninstallTask = null;
		}
		mAsyncUninstallTask = new AsyncTask<Void, Void, PDFException>() {
			@Override
			protected PDFException doInBackground(Void... voids) {
				try {
					// Removes the seal with the bound certificate's signing certificate, after the
					// login dialog has returned.
					mSealManager.uninstallSeal(sealInfo, certInfo.getSignCert());
					return null;
				} catch (ResponseDataException e) {
					FLog.e("服务器返回异常:" + e.getMessage());
					return new PDFException(1, e.getMessage());
				} catch (ServerResponseException e) {
					FLog.e("服务器响应异常:" + e.getMessage());
					return new PDFException(1, e.getMessage());
				} catch (HttpException e) {
					FLog.e("网络请求失败:" + e.getMessage());
					return new PDFException(1, e.getMessage());
				} catch (CryptoException e) {
					FLog.e("证书设备异常:" + e.getDetailMessage());
					return new PDFException(1, e.getDetailMessage());
				} catch (IOException e) {
					FLog.e("证书设备IO异常:" + e.getMessage());
					return new PDFException(1, e.getMessage());
				} catch (Exception e) {
					FLog.e("未知异常" + e.getMessage());
					return new PDFException(1, e.getMessage());
				}
			}

			@Override
			protected void onPreExecute() {
				listener.onExecutePre();
			}

			@Override
			protected void onPostExecute(PDFException e) {
				if(isCancelled()) {
					return;
				}
				if(e == null) {
					// Same reset as after install, so the lists are empty when the listener is
					// told.
					resetSealProviderManager();
					listener.onExecuteSuccess();
				} else {
					listener.onExecuteFail(e);
				}
			}
		};
		mAsyncUninstallTask.execute();
	}

	/**
	 * onExecutePre and the login with the old password both run on the calling thread, so a wrong
	 * password fails before any task is created. The background task changes the password on the
	 * service, then resets the providers and reloads certificates and seals, so a success report
	 * means the lists are already rebuilt. This task does not cancel a previous run or check
	 * isCancelled.
	 */
	public static void modifyCertPassword(final IPDFCert cert, final String oldPass, final String newPass, final AsyncTaskListener listener) {
		listener.onExecutePre();
		try {
			cert.login(oldPass);
		} catch (PDFException e) {
			listener.onExecuteFail(e);
			return;
		}
		mAsyncModifyPasswordTask = new AsyncTask<Void, Void, PDFException>() {
			@Override
			protected PDFException doInBackground(Void... voids) {
				try {
					// The cast requires cert to be a PDFCert.
					mSealManager.setCertPasswordToService(((PDFCert)cert).getSignCert(), oldPass, newPass);
				} catch (ServerResponseException e) {
					e.printStackTrace();
					return new PDFException(3, "服务器响应异常：" + e.getMessage());
				} catch (ResponseDataException e) {
					e.printStackTrace();
					return new PDFException(3, "服务器回应数据异常：" + e.getMessage());
				} catch (HttpException e) {
					e.printStackTrace();
					return new PDFException(3, "网络异常：" + e.getMessage());
				} catch (CryptoException e) {
					e.printStackTrace();
					return new PDFException(3, "证书操作异常：" + e.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
					return new PDFException(3, "证书操作IO异常：" + e.getMessage());
				}
				// Reached only when the service call succeeded, since every failure above returns
				// early.
				resetSealProviderManager();
				try {
					loadCerts();
					loadSeals();
					return null;
				} catch (PDFException e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(PDFException e) {
				if(e != null) {
					listener.onExecuteFail(e);
				} else {
					listener.onExecuteSuccess();
				}
			}
		};
		mAsyncModifyPasswordTask.execute();
	}

	/**
	 * Uses the application context, so it works only after onCreate.
	 */
	public static IPDFConfig getConfig() {
		return IPDFConfig.Factory.getInstance(_context);
	}
	public static IPDFConfig getConfig(Context con) {
		return IPDFConfig.Factory.getInstance(con);
	}
	/**
	 * Filled by setDocOutline; getDocOutline hands out this same list rather than a copy.
	 */
	private static List<PDFOutline> mDocOutline = new ArrayList<>();

	public static List<PDFOutline> getDocOutline() {
		return mDocOutline;
	}

	/**
	 * Initializes the manager only when the factory's instance reports it is not yet initialized.
	 * The providers described by the crypto.xml asset are added, then initialize, reset and
	 * setContext run in that order. Later calls return the instance as is, and a failure to open
	 * the asset surfaces as IOException.
	 */
	public static ProviderManager getCertProviderManager() throws CryptoException, IOException {
		ProviderManager mProviderManager = ProviderManager.Factory.getInstance(_context);
		if(!mProviderManager.isInited()) {
			CryptoConfig config = CryptoConfigFactory.getInstance(_context).create(_context, _context.getAssets().open("crypto.xml"));
			List<Provider> list = config.createProviders();
			for (int i = 0; i < list.size(); i++) {
				mProviderManager.addProvider(list.get(i));
			}
			mProviderManager.initialize();
			mProviderManager.reset();
			mProviderManager.setContext(_context);
		}
		return mProviderManager;
	}
	
	/**
	 * Empties both cached lists before resetting the provider manager. Failures are only logged,
	 * so callers cannot tell whether the reset happened.
	 */
	public static void resetSealProviderManager() {
		try {
			mSealList.clear();
			mCertList.clear();
			ProviderManager mProviderManager = PDFApplication.getCertProviderManager();
			mProviderManager.reset();
		} catch (Exception e) {
			e.printStackTrace();
			FLog.e("重置SealProviderManager失败");
		}
	}

	/**
	 * A null argument clears the outline, while any array is appended to the current entries, so
	 * replacing an outline takes a null call first.
	 */
	public static void setDocOutline(OutlineItem[] items) {
		if(items == null) {
			mDocOutline.clear();
			return;
		}
		for(OutlineItem item : items) {
			mDocOutline.add(new PDFOutline(item.level, item.title, item.page));
		}
	}

	/**
	 * Maps font name to Typeface and is built by loadFontTypeface; names whose typeface could not
	 * be created are left out.
	 */
	private static Map<String, Typeface> mFontTypeFace = new HashMap<>();

	/**
	 * 初始化字体库;
	 * @param context
	 */
	public static void loadFontTypeface(Context context) {
		// Cleared first so a repeated call does not keep fonts from an earlier load.
		mFontTypeFace.clear();
		String[] name = TimeShowUtil.getSupportFontNameValue();
		for(String fontName : name) {
			Typeface fontFace = TimeShowUtil.getFontNameTypeface(context, fontName);
			if(fontFace != null) {
				mFontTypeFace.put(fontName, fontFace);
			}
		}
	}

	/**
	 * Falls back to Typeface.DEFAULT both when nothing was loaded and when the name is unknown.
	 */
	public static Typeface getFontTypeface(String fontName) {
		if(mFontTypeFace.size() == 0) {
			return Typeface.DEFAULT;
		}
		Typeface face = mFontTypeFace.get(fontName);
		if(face != null) {
			return face;
		}
		return Typeface.DEFAULT;
	}


	public static boolean isRequestOnline = true;

	/**
	 * Resets the providers and the cached lists before storing the new edition. The config object
	 * is fetched before IPDFConfig.Factory.reset, so the change is written through the instance
	 * obtained before that reset.
	 */
	public static void setSealEdition(int type) {
		IPDFConfig config = getConfig();
		resetSealProviderManager();
		config.setSealEdition(type);
		IPDFConfig.Factory.reset();
	}

	/**
	 * Runs su, feeds it one chmod command followed by exit, then waits for the shell to finish. It
	 * returns false only when an exception is thrown, because the exit status of su is not
	 * checked, so a non-zero exit still returns true.
	 */
	private static boolean upgradeRootPermission(String pkgCodePath) {
		Process process = null;
		DataOutputStream os = null;
		try {
			// pkgCodePath is appended with no separator, so it must begin with a space.
			String cmd = "chmod 777" + pkgCodePath;
			process = Runtime.getRuntime().exec("su"); // 切换到root帐号
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(cmd + "\n");
			os.writeBytes("exit\n");
			os.flush();
			process.waitFor();
			Log.e("InputPen", "" + pkgCodePath);
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				// If exec failed, process is still null, and the resulting exception is swallowed
				// by the empty catch.
				process.destroy();
			} catch (Exception e) {
			}
		}
		return true;
	}
	/**
	 * Callbacks for the async methods: onExecutePre comes before the work, then success or failure
	 * unless the task is cancelled. Some early checks in asyncUninstallSeal report failure without
	 * onExecutePre.
	 */
	public interface AsyncTaskListener {
		void onExecutePre();
		void onExecuteSuccess();
		void onExecuteFail(PDFException e);
	}
}
