/*
 * Supplies one process-wide instance of an implementation class loaded at run time, which creates
 * the crypto objects declared abstract here. getInstance tries three sources in order: the app's
 * own class loader, a jar copied from the app's assets into files/app_crypto and loaded with
 * DexClassLoader, then the CA assistor through Assistor.getClassLoader. The first class found is
 * instantiated reflectively and cached for every later call.
 */
package com.tellafen.crypto;

import android.annotation.SuppressLint;
import android.content.Context;

import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.exception.InitAssistorException;
import com.tellafen.crypto.exception.ObjectCreateException;
import com.tellafen.crypto.util.LogUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 对象的工厂类，用于创建可使用的对象，有利于解耦接口和对接口的实现
 * 
 */
public abstract class ObjectFactory {
	/**
	 * volatile so the double-checked lock in getInstance publishes a fully constructed instance to
	 * other threads.
	 */
	private static volatile ObjectFactory factory = null;

	/**
	 * 获取ObjFactory实例对象
	 * @param context 应用程序的上下文
	 * @return ObjectFactory类实例对象
	 * @throws ObjectCreateException 当获取过程异常
	 * @throws InitAssistorException 当CA助手不可使用时
	 */
	@SuppressLint("NewApi")
	public static ObjectFactory getInstance(Context context)
			throws ObjectCreateException, InitAssistorException {
		if (factory == null) {
			synchronized (ObjectFactory.class) {
				// Rechecked under the lock because another thread may have finished loading while
				// this one waited.
				if (factory != null) {
					return factory;
				}
				ClassLoader loader = ObjectFactory.class.getClassLoader();

				/*
				 * 先从本地类加载器加载ObjectFactoryImp类，失败则从assets中的dex文件加载，
				 * 再失败则从CA助手中加载
				 */
				Class<?> classObjectFactoryImp;
				try {
					classObjectFactoryImp = loader
							.loadClass("com.tellafen.crypto.imp.ObjectFactoryImp");
					LogUtil.debug(
							ObjectFactory.class.toString(),
							"load class from local success:com.tellafen.crypto.imp.ObjectFactoryImp");
				} catch (Exception e) {
					File filePath = new File(context.getFilesDir()
							+ "/app_crypto");
					try {// 环境不支持以上策略
						if (!filePath.exists()) {
							filePath.mkdirs();
						}
						File fileLib = new File(filePath
								+ "/cryptoImpDex.jar");
						/* 复制文件 */
						if (!fileLib.exists()) {// 如果不存在则解析一次
							InputStream in = null;
							OutputStream os = null;
							try {
								in = context.getAssets().open(
										"cryptoImpDex.jar");
								os = new FileOutputStream(fileLib);
								byte[] buf = new byte[1024];
								int len = 0;
								while ((len = in.read(buf)) > 0) {
									os.write(buf, 0, len);
								}
								LogUtil.debug(
										ObjectFactory.class.toString(),
										"copy cryptoImpDex.jar file success...");
							} catch (Exception e1) {
								e1.printStackTrace();
								// Deletes a partial copy so the next call copies again instead of
								// loading a truncated jar.
								fileLib.delete();
								throw e1;
							} finally {
								try {
									if (in != null) {
										in.close();
									}
								} catch (Exception e2) {
								}
								try {
									if (os != null) {
										os.close();
									}
								} catch (Exception e2) {
								}
							}
						}
						/* 从本地dex文件进行加载 */
						loader = new DexClassLoader(context
								.getFilesDir()
								+ "/app_crypto/cryptoImpDex.jar",
								context.getFilesDir()
										+ "/app_crypto", null, ObjectFactory.class
										.getClassLoader());
						classObjectFactoryImp = loader
								.loadClass("com.tellafen.crypto.imp.ObjectFactoryImp");
						LogUtil.debug(
								ObjectFactory.class.toString(),
								"load class from local dex file success:com.tellafen.crypto.imp.ObjectFactoryImp");
					} catch (Exception e1) {
						// Reached when copying or loading the local dex fails. A
						// ClassNotFoundException here becomes ObjectCreateException; an
						// InitAssistorException from Assistor propagates as declared.
						try {
							classObjectFactoryImp = Assistor.getClassLoader(
									context).loadClass(
									"com.tellafen.crypto.imp.ObjectFactoryImp");
							LogUtil.debug(
									ObjectFactory.class.toString(),
									"load class from assistor success:com.tellafen.crypto.imp.ObjectFactoryImp");
						} catch (ClassNotFoundException e2) {
							LogUtil.error(ObjectFactory.class.toString(),
									"load class from assistor failed:com.tellafen.crypto.imp.ObjectFactoryImp",
									e);
							throw new ObjectCreateException(e2);
						}
					}
				}
				try {
					// newInstance needs an accessible no-argument constructor, and the cast throws
					// if the class does not extend ObjectFactory; both failures become
					// ObjectCreateException with factory still null, so a later call retries.
					factory = (ObjectFactory) classObjectFactoryImp
							.newInstance();
				} catch (Exception e) {
					LogUtil.error(ObjectFactory.class.toString(),
							"create objectFactory object failed", e);
					throw new ObjectCreateException(e);
				}
			}
		}
		return factory;
	}

	/**
	 * Each factory method is implemented by the class loaded in getInstance.
	 */
	public abstract Cert createCert();

	public abstract CertSelect createCertSelect();

	public abstract CryptoConfigFactory createCryptoConfigFactory();

	public abstract DeviceSelect createDeiveSelect();

	public abstract Digest createDigest();

	public abstract Login createLogin();

	public abstract Progress createProgress();

	public abstract MessageBox createMessageBox();

	public abstract ProviderManager createProviderManager();


}
