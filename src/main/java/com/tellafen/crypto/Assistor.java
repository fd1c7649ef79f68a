/*
 * Finds the installed CA assistor package, copies the crypto implementation jar from its assets
 * into a local cache directory and returns a DexClassLoader over that copy. getClassLoader drives
 * the path: getLibPath picks the directory, checkLib copies the jar when it is absent or its MD5
 * differs from the assistor's asset, then the loader is built. The assistor Context and a checked
 * flag live in static fields shared by all calls; only getContext is synchronized.
 */
package com.tellafen.crypto;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.tellafen.crypto.exception.InitAssistorException;
import com.tellafen.crypto.util.LogUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * 提供用户程序与CA助手交互
 * 
 */
public class Assistor {
	/**
	 * Where the jar is cached: external storage, app-private storage, or external storage when
	 * mounted with private fallback.
	 */
	public enum LibCachePosition {
		SDCard, Memory, Auto
	}

	public static final String NAME = "河北CA数字证书助手";// 名称
	public static final String PACKAGE_NAME = "com.tellafen.client.assistor";// 包名

	private static final String CRYPTO_CONFIG_FILE = "crypto.xml";// 库配置文件
	private static final String CRYPTO_LIB_NAME = "cryptoImpDex.jar";// 加密库
	private static final String CRYPTO_LIB_PATH = "tellafen";// 加密库位置

	/**
	 * Created once by getContext and reused for every later caller, whatever Context they pass.
	 */
	private static Context assistorContext = null;// CA助手上下文
	/**
	 * Set only after a successful check, so later calls skip checking even when given a different
	 * file; a failed check leaves it false and the next call retries.
	 */
	private static boolean libChecked = false;// 标记是否已检查过加密库
	private static LibCachePosition libCachePosition = LibCachePosition.Memory;// 库存储位置

	public static void setLibCachePosition(LibCachePosition position) {
		libCachePosition = position;
	}

	/**
	 * 获取数字证书助手的上下文
	 * 
	 * @param context 应用程序的上下文
	 * @return 数字证书助手的上下文
	 * @throws InitAssistorException 当取得数字证书助手的上下文时异常
	 */
	public synchronized static Context getContext(Context context)
			throws InitAssistorException {
		// createPackageContext fails when the assistor package is not installed; the exception is
		// wrapped and nothing is cached, so a later call tries again.
		if (assistorContext == null) {
			try {
				assistorContext = context.createPackageContext(
						"com.tellafen.client.assistor", Context.CONTEXT_IGNORE_SECURITY);
			} catch (Exception e) {
				throw new InitAssistorException(e);
			}
		}
		return assistorContext;
	}

	/**
	 * 获取数字证助手配置文件的输入流
	 * 
	 * @param context 应用程序上下文
	 * @return 描配置文件流
	 * @throws InitAssistorException 当取得该文件时
	 */
	public static InputStream getCryptoConfig(Context context)
			throws InitAssistorException {
		try {
			// The caller receives an open asset stream and must close it.
			return getContext(context).getResources().getAssets()
					.open(CRYPTO_CONFIG_FILE);
		} catch (IOException e) {
			throw new InitAssistorException(e);
		}
	}

	/**
	 * 获取加密库中lib的路径
	 * 
	 * @param context 应用程序上下文
	 * @return 加密库中的路径
	 * @throws InitAssistorException 当无法获取该路径时
	 */
	private static File getLibPath(Context context) throws InitAssistorException {
		// 4.1及以上版本默认存储到内存
		if (Integer.parseInt(Build.VERSION.SDK) >= 16) {// android 4.1
			// Writes the shared static field on every call, so on API 16 and above the Memory
			// branch is always taken whatever setLibCachePosition chose.
			setLibCachePosition(LibCachePosition.Memory);
		}

		if (libCachePosition == LibCachePosition.Memory) {// 存储到该应用的私有存储空间
			File cryptoDir = context.getDir("crypto", Context.MODE_PRIVATE);
			return cryptoDir;
		} else if (libCachePosition == LibCachePosition.SDCard) {// 该lib存放在sdcard
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				String path = Environment.getExternalStorageDirectory()
						+ File.separator + CRYPTO_LIB_PATH;
				File dir = new File(path);
				if (!dir.exists()) {
					// mkdir creates only the final directory; on failure the exception carries the
					// path.
					if (!dir.mkdir()) {
						InitAssistorException exception = new InitAssistorException();
						exception.setDetailMessage("无法创建文件夹:" + path);
						throw exception;
					}
				}
				return dir;
			} else {
				// An explicit SDCard choice with no mounted storage is an error without a detail
				// message; only Auto falls back to private storage.
				throw new InitAssistorException();
			}
		} else {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {// 存储在sdcard
				String path = Environment.getExternalStorageDirectory()
						+ File.separator + CRYPTO_LIB_PATH;
				File dir = new File(path);
				if (!dir.exists()) {
					if (!dir.mkdir()) {
						InitAssistorException exception = new InitAssistorException();
						exception.setDetailMessage("无法创建文件夹:" + path);
						throw exception;
					}
				}
				return dir;
			} else {// 存储在私有空间
				File cryptoDir = context.getDir("crypto", Context.MODE_PRIVATE);
				return cryptoDir;
			}
		}
	}

	/**
	 * 从数字证 书助手中拷贝加密库到指定的文件
	 * 
	 * @param context 应用程序上下文
	 * @param libFileName 指定的文件
	 * @throws InitAssistorException 拷贝过程中异常
	 */
	private static void copyFileFromAssistor(Context context, File libFileName)
			throws InitAssistorException {
		Context assistorCtx = getContext(context);
		InputStream is = null;
		OutputStream os = null;
		try {
			is = assistorCtx.getAssets().open(CRYPTO_LIB_NAME);
			// FileOutputStream truncates, so an outdated cached jar is fully replaced.
			os = new FileOutputStream(libFileName);
			byte[] buffer = new byte[4096];
			int count;
			while ((count = is.read(buffer)) > 0) {
				os.write(buffer, 0, count);
			}
		} catch (Exception e) {
			throw new InitAssistorException(e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
			try {
				os.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 计算数据流的摘要
	 * 
	 * @param is 数据流
	 * @return 数据流的摘要
	 * @throws InitAssistorException 当计算过程中异常
	 */
	private static byte[] getDigest(InputStream is) throws InitAssistorException {
		DigestInputStream dis = null;
		try {
			dis = new DigestInputStream(is, MessageDigest.getInstance("MD5"));
			int count;
			byte[] buffer = new byte[4096];
			// The loop body is empty because reading through DigestInputStream alone updates the
			// digest.
			while ((count = dis.read(buffer)) > 0) {
			}
			return dis.getMessageDigest().digest();
		} catch (Exception e) {
			LogUtil.debug("getDigest", e.getMessage());
			throw new InitAssistorException(e);
		} finally {
			try {
				if (dis != null) {
					// Closing the wrapper closes the passed stream, so callers hand it over.
					dis.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 检查缓存中的lib是否最新
	 * 
	 * @param context 应用程序上下文
	 * @param libFileName 缓存中的lib文件
	 * @return 是否最新的lib
	 * @throws InitAssistorException 当无法操作文件时
	 */
	private static boolean isCacheLibLastest(Context context, File libFileName)
			throws InitAssistorException {
		Context assistorCtx = getContext(context);

		try {
			// getDigest closes both streams. A missing cached file surfaces as
			// FileNotFoundException, wrapped below.
			byte[] pathADigest = getDigest(assistorCtx.getAssets().open(CRYPTO_LIB_NAME));
			byte[] pathBDigest = getDigest(new FileInputStream(libFileName));
			return Arrays.equals(pathADigest, pathBDigest);
		} catch (IOException e) {
			LogUtil.debug("cacheLibLastest", e.getMessage());
			throw new InitAssistorException(e);
		}
	}

	/**
	 * 检查库是否存在,否则拷贝,如果存在,则检查是否为最新
	 * 
	 * @param context 应用程序上下文
	 * @param libFileName lib中的库文件
	 * @throws InitAssistorException 当检查文件过程中异常
	 */
	private static void checkLib(Context context, File libFileName)
			throws InitAssistorException {
		if (!libChecked) {
			try {
				LogUtil.debug("filename", libFileName.getPath());
				String fileName = libFileName.getAbsolutePath();
				LogUtil.debug("abfilename", fileName);
				// A missing file is copied; a present file with a different digest is copied over.
				if (!libFileName.exists()) {
					LogUtil.debug(
							Assistor.class.toString(),
							"not find crypto lib in cache :"
									+ fileName);
					copyFileFromAssistor(context, libFileName);
					LogUtil.debug(Assistor.class.toString(),
							"copy assistor lib to " + fileName);
				} else if (!isCacheLibLastest(context, libFileName)) {
					LogUtil.debug(
							Assistor.class.toString(),
							"crypto lib in cache is not lastest:"
									+ fileName);
					copyFileFromAssistor(context, libFileName);
					LogUtil.debug(
							Assistor.class.toString(),
							"crypto lib in cache is not lastest:"
									+ fileName);
				} else {
					LogUtil.debug(
							Assistor.class.toString(),
							"find crypto lib in cache : "
									+ fileName);
				}
			} catch (InitAssistorException e) {
				LogUtil.error(Assistor.class.toString(),
						"fail to check crypto lib", e);
				// Rethrown after logging, with libChecked still false.
				throw e;
			}
			libChecked = true;
		}
	}

	/**
	 * 创建加密库的类加载器
	 * 
	 * @param context 应用程序上下文
	 * @return 创建的加密库加载器
	 * @throws InitAssistorException 当创建过程中异常
	 */
	public static ClassLoader getClassLoader(Context context)
			throws InitAssistorException {
		File path = getLibPath(context);
		// The jar sits directly in the cache directory, which also receives the optimized dex
		// output.
		File name = new File(path.toString() + File.separator + CRYPTO_LIB_NAME);
		LogUtil.debug(Assistor.class.toString(), path.getPath());
		checkLib(context, name);

		// A new loader is built on each call; its parent is this class's loader, so shared types
		// resolve to the app's own copies under parent-first delegation.
		ClassLoader clsLoader = new DexClassLoader(name.getAbsolutePath(),
				path.getAbsolutePath(), null, Assistor.class.getClassLoader());
		LogUtil.debug(
				Assistor.class.toString(),
				"create dexClassLoader on libName:"
						+ name.getAbsolutePath() + ",libPath:"
						+ path.getAbsolutePath());
		return clsLoader;
	}
}
