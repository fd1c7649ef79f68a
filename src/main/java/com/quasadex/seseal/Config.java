/*
 * Looks up a single key in a properties file that is reloaded on every call: first the app's
 * private file, then the bundled asset of the same name.
 */
package com.quasadex.seseal;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

/**
 * 验证用配置（seal.edition、seal.server.url、seal.verifier.timeout、cert.localverify.chaincount[.N]、
 * cert.certUnique.type/name），与印章配置同在 sealConfig.property：先读应用私有文件，再读 assets
 */
public class Config {
	/**
	 * Must be set before getProperty is first called, because every lookup opens files through it.
	 */
	public static Context mContext;

	private static final String CONFIG_PROPERTIES_FILE = "sealConfig.property";

	public static String getProperty(String key) {
		Properties props = new Properties();
		try (InputStream in = mContext.openFileInput(CONFIG_PROPERTIES_FILE)) {
			props.load(in);
		} catch (Exception e) {
			try (InputStream in = mContext.getAssets().open(CONFIG_PROPERTIES_FILE)) {
				props.load(in);
			} catch (Exception e1) {
				// 没有配置文件：各项都未设置
			}
		}
		// Returns null when the key is absent or when neither file could be read.
		return props.getProperty(key);
	}
}
