/*
 * Resolves seal settings from three sources: a properties file in app-private storage (or the
 * same-named asset when that file cannot be read), the built-in defaults in ConfigConstant, and a
 * map fetched from a seal server. A ConfigManager must be constructed first to set the shared
 * static Context, because every static getter reaches it through getProperty or the server call.
 * Edition 1 reads only local properties. Other editions read the server map, and a server value of
 * "2" for the show-time or timestamp-enable key sends those lookups back to the local file. The
 * server map is fetched lazily and cached, while the properties file is reopened and parsed on
 * every getProperty call.
 */
package com.quasadex.base;

import android.content.Context;

import com.quasadex.base.server.ServerManager;
import com.quasadex.base.server.request.GetSealConfigRequest;
import com.quasadex.base.server.response.GetSealConfigResponse;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

public class ConfigManager {

	/**
	 * The same name is used for the private file written by setProperty and for the read-only
	 * asset read as a fallback.
	 */
	private static final String CONFIG_PROPERTIES_FILE = "sealConfig.property";
	
	// 印章版本
	public static final String BASE_SEAL_EDITION =  "android.seal.edition";
	
	public static final String BASE_SEAL_VERSION =  "android.seal.version";
	
	public static final String BASE_SEAL_APP_NAME =  "android.seal.app.name";
	
	public static final String BASE_SEAL_APP_VERSION = "android.seal.app.version";
	
	// 验证证书失效是否报错
	public static final String SEAL_IS_VERIFY_END_DATE = "seal.IsVerifyValidDate";
	
	/** 签章服务器URL */ 
	public static final String SEAL_SERVER_NET_URL = "android.seal.net.server.url";
	
	/** 签章注册服务器URL */ 
	public static final String SEAL_SERVER_SINGLE_URL = "android.seal.register.server.url";
	
	// 时间戳URL
	public static final String SEAL_TIME_STAMP_URL = "base.timeStamp.url";

	/* 设置验签服务器 */
	public static final String SEAL_VERIFY_SVS_URL = "android.seal.verify.svs.url";
	
	// 时间戳获取方式
	public static final String SEAL_VERIFY_SVS_GET_WAY = "base.timeStamp.getWay";
	
	/* 设置签名时间*/
	public static final String SEAL_TIME_SHOW_ENABLE = "base.seal.showTime";
	public static final String SEAL_TIME_POSITION = "base.seal.time.position";
	public static final String SEAL_TIME_FORMAT = "base.seal.time.format";
	public static final String SEAL_TIME_FONT_NAME = "base.seal.time.fontName";
	public static final String SEAL_TIME_FONT_SIZE = "base.seal.time.fontSize";
	public static final String SEAL_TIME_FONT_COLOR = "base.seal.time.color";
	
	
	/* 是否启用时间戳 */
	public static final String SEAL_TIME_STAMP_ENABLE = "base.timeStamp.enable";
	public static final String SEAL_VERIFY_SVS_ENABLE = "android.seal.verify.svs.enable";
	
	
	/* 屏幕方向 */
	public static final String SCREEN_ORIENTATION = "android.screen.orientation";
	
	/** 书写屏幕*/
	public static final String WRITE_FULLSCREEN_TYPE = "android.writescreen.type";
	
	public static final String SEAL_TIME_FONT_ENABLE = "android.seal.time.font.enable";
	
	
/* 手写签章相关*/
	
	/** 是否启动捺印 */
	public static final String SEAL_SIGN_ENABLE = "android.seal.sign.enable";
	
	/** 捺印默认笔触颜色 */
	public static final String SEAL_SIGN_COLOR = "android.seal.sign.color";
	

	/** 捺印默认笔触 */
	public static final String SEAL_SIGN_WIDTH = "android.seal.sign.width";
	

	/** 捺印可选笔触颜色 */
	public static final String SEAL_SIGN_USEABLECOLOR = "android.seal.sign.useablecolor";
	/**
	 * 启动手写
	 */
	public static final String SEAL_HAND_WRITE_ENABLE = "base.seal.handwrite.enable";
	
	public static final String ZXQ_RECORD_VOICE = "zxq.record.voice";
	public static final String ZXQ_SEAL_SCREEN_SHARE_SCREENSHOT = "zxq.seal.screen.share.screenshot";
	public static final String ZXQ_SEAL_PORT_MAIN = "zxq.seal.port.main";
	public static final String ZXQ_VERIFY_TYPE = "zxq.verify.type";
	public static final String ZXQ_SEAL_PICTURE_MAX_SIZE = "zxq.seal.picture.max.size";
	public static final String ZXQ_CUSTOM_WEB = "zxq.custom.web";
	
	
	public static final String PUBLIC_EQUIPMENT_ENABLE = "public.equipment.enable";
	public static final String PUBLIC_EQUIPMENT_CERTUNIQUE = "public.equipment.certUnique";
	public static final String PUBLIC_EQUIPMENT_PASSWORD = "public.equipment.password";
	
	/* 是否启用指纹 */
	public static final String SIGN_FINGERPRINT_ENABLE = "sign.fingerprint.enable";
	public static final String SIGN_FINGERPRINT_TIMES = "sign.fingerprint.times";
	
	/**
	 * Static and shared by all instances; each constructor call replaces it, so the most recently
	 * constructed manager's Context is used everywhere.
	 */
	private static Context context = null;
	/**
	 * Stays null until loadServerConfig succeeds, which makes getServerConfigMap retry the server
	 * on its next call.
	 */
	private static Map<String, String> serverConfigMap = null;
	/**
	 * Only a scratch holder: several getters overwrite it, and none reads it back without
	 * reloading first.
	 */
	private static Properties props = null;

	/**
	 * Must run before any static getter, since getProperty and loadServerConfig dereference the
	 * static context.
	 */
	public ConfigManager(Context context) {
		ConfigManager.context = context;
	}

	/**
	 * @return 返回印章签章版本，配置为 "1" 时返回 1，否则返回 2。
	 */
	public static int getSealEdition() {
		String ConfValue = null;
		Properties props = getProperty();
		if (props != null)
			ConfValue = props.getProperty(BASE_SEAL_EDITION);
		// The default is "1", so a file without this key gives edition 1; any other value, such as
		// "3", gives edition 2.
		String edition = (ConfValue != null ? ConfValue : ConfigConstant
				.getValue(BASE_SEAL_EDITION));
		if (edition.equals("1")) {
			return 1;
		} else {
			return 2;
		}
	}

	/**
	 * 通过键获取本地配置信息。
	 * 
	 * @param key
	 * @return
	 */
	public String getLocalKeyValue(String key) {
		String confValue = null;
		final Properties props = getProperty();
		if (props != null)
			confValue = props.getProperty(key);
		// A key present in the file with an empty value returns "" rather than the default,
		// because only null falls through.
		return (confValue != null ? confValue : ConfigConstant.getValue(key));
	}

	/**
	 * 通过键与值设置本地配置文件。
	 * 
	 * @param key
	 * @param value
	 */
	public void setLocalKeyValue(String key, String value) {
		final Properties props = getProperty();
		// getProperty never returns null. When the private file is absent, props holds the asset's
		// entries, so the first save copies all of them into the private file along with the new
		// key.
		props.setProperty(key, value);
		setProperty(props);
	}

	public static Properties getProperty() {
		InputStream fis = null; // 获取文件输入流
		final Properties props = new Properties();
		try {
			// Throws FileNotFoundException when nothing has been saved yet, which leads into the
			// asset fallback below.
			fis = context.openFileInput(CONFIG_PROPERTIES_FILE);
			props.load(fis); // 加载文件输入流的配置信息
		} catch (final Exception e) {
			// 本地配置不可用时读取 assets 中的默认配置
			if (null != fis) {
				// Closes the partly read stream before fis is reused for the asset, so it is not
				// leaked.
				try {
					fis.close(); // 关闭本地配置文件流
				} catch (final Exception e2) {
				}
			}
			try {
				// If the private file failed midway through load, props may already hold some of
				// its entries; asset values are added on top and overwrite duplicates.
				fis = context.getAssets()
						.open(CONFIG_PROPERTIES_FILE);
				props.load(fis); // 加载文件输入流的配置信息
			} catch (final IOException e1) {
				// When the asset is missing too, the empty Properties is still returned, so
				// callers fall through to defaults or get null.
				e1.printStackTrace();
			}
		} finally {
			if (null != fis) {
				try {
					fis.close(); // 在使用后关闭流
				} catch (final Exception e) {
				}
			}
		}
		return props; // 返回配置文件
	}

	private static void setProperty(Properties p) {
		FileOutputStream fos = null; // 获取文件输出流
		try {
			// MODE_PRIVATE replaces the whole file with p. Failures are only printed, so
			// setLocalKeyValue cannot tell whether the write succeeded.
			fos = context.openFileOutput(CONFIG_PROPERTIES_FILE,
					Context.MODE_PRIVATE); // 以私有模式打开配置文件
			p.store(fos, null); // 把属性设置存储到文件输出流
			fos.flush();
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (null != fos) {
				try {
					fos.close(); // 在使用后关闭流
				} catch (final Exception e) {
				}
			}
		}
	}

	/**
	 * @return 获取签章时间是否启用。
	 */
	public static boolean getShowTime() {
		String value;
		// Edition 1 reads only the file, with no ConfigConstant fallback, so a missing key means
		// false. For example, in edition 2 a server "1" gives true, a server "2" defers to the
		// file, and a server "0" gives false.
		if (1 == getSealEdition()) {
			value = getProperty().getProperty(SEAL_TIME_SHOW_ENABLE);
		} else {
			value = getServerConfigMap().get(SEAL_TIME_SHOW_ENABLE);
			if ("2".equals(value))
				value = getProperty().getProperty(SEAL_TIME_SHOW_ENABLE);
		}
		return value != null && !value.equals("0");
	}

	public static boolean getSealTimeFontEnable() {
		props = getProperty();
		String value = props.getProperty(SEAL_TIME_FONT_ENABLE);
		// The file value wins, then the default; any value other than "0" counts as enabled.
		value = (value != null ? value : ConfigConstant
				.getValue(SEAL_TIME_FONT_ENABLE));
		return !value.equals("0");
	}
	
	public static String getSealServerNetUrl() {
		props = getProperty();
		// No default is consulted, so this returns null when the file lacks the key;
		// loadServerConfig uses this URL to reach the server.
		String serverNetUrl = props.getProperty(SEAL_SERVER_NET_URL);
		return serverNetUrl;
	}
	public static int getSealTimeFontColor() {
		int ret;
		props = getProperty();
		// As in the other time-style getters, the local file is used when the edition is 1 or when
		// the server's show-time value is "2". Otherwise the server value is used.
		if (1 == getSealEdition() || "2".equals(getServerConfigMap().get(SEAL_TIME_SHOW_ENABLE))) {
			String value = getProperty().getProperty(SEAL_TIME_FONT_COLOR);
			// The local colour is hex, parsed as a long and then cast, so eight-digit values still
			// fit. For example, "FF000000" becomes 4278190080 and then the int -16777216, while
			// "000000" becomes 0.
			ret = (int) Long.parseLong(value, 16);
		} else {
			// The server colour is parsed as decimal, unlike the hex local value.
			ret = Integer.parseInt(getServerConfigMap().get(SEAL_TIME_FONT_COLOR));
		}
		return ret;
	}

	public static int getSealTimeFormat() {
		String value;
		if (1 == getSealEdition() || "2".equals(getServerConfigMap().get(SEAL_TIME_SHOW_ENABLE))) {
			value = getProperty().getProperty(SEAL_TIME_FORMAT);
		} else {
			value = getServerConfigMap().get(SEAL_TIME_FORMAT);
		}
		// Throws NumberFormatException when the chosen source gives null or non-numeric text.
		return Integer.parseInt(value);
	}

	public static String getSealTimePosition() {
		String value;
		if (1 == getSealEdition() || "2".equals(getServerConfigMap().get(SEAL_TIME_SHOW_ENABLE))) {
			value = getProperty().getProperty(SEAL_TIME_POSITION);
		} else {
			value = getServerConfigMap().get(SEAL_TIME_POSITION);
		}
		return value;
	}

	public static String getSealTimeFontName() {
		String value;
		if (1 == getSealEdition() || "2".equals(getServerConfigMap().get(SEAL_TIME_SHOW_ENABLE))) {
			value = getProperty().getProperty(SEAL_TIME_FONT_NAME);
		} else {
			value = getServerConfigMap().get(SEAL_TIME_FONT_NAME);
		}
		return value;
	}

	public static int getSealTimeFontSize() {
		String value;
		if (1 == getSealEdition() || "2".equals(getServerConfigMap().get(SEAL_TIME_SHOW_ENABLE))) {
			value = getProperty().getProperty(SEAL_TIME_FONT_SIZE);
		} else {
			value = getServerConfigMap().get(SEAL_TIME_FONT_SIZE);
		}
		// "Auto" in any case and "0" both become 16. For example, "auto" gives 16 and "12" gives
		// 12.
		if("Auto".equalsIgnoreCase(value) || "0".equalsIgnoreCase(value)){
			value = "16";
		}
		return Integer.parseInt(value);
	}

	/**
	 * @return 返回印章签章版本。
	 */
	public static String getBaseSealVersion() {
		String confValue;
		// Same lookup order as getLocalKeyValue: file first, then the default "1.0". The app name
		// and app version getters below follow the same pattern.
		props = getProperty();
		confValue = props.getProperty(BASE_SEAL_VERSION);
		return confValue != null ? confValue : ConfigConstant
				.getValue(BASE_SEAL_VERSION);
	}

	/**
	 * @return 返回印章APP名称。
	 */
	public static String getBaseSealAppName() {
		String confValue;
		props = getProperty();
		confValue = props.getProperty(BASE_SEAL_APP_NAME);
		return confValue != null ? confValue : ConfigConstant
				.getValue(BASE_SEAL_APP_NAME);
	}

	/**
	 * @return 返回印章APP版本。
	 */
	public static String getBaseSealAppVersion() {
		String confValue;
		props = getProperty();
		confValue = props.getProperty(BASE_SEAL_APP_VERSION);
		return confValue != null ? confValue : ConfigConstant
				.getValue(BASE_SEAL_APP_VERSION);
	}

	/**
	 * @return 获取是否启用时间戳。
	 */
	public static boolean getSealTimestampEnable() {
		String value;
		// Follows the same source rules as getShowTime, applied to the timestamp-enable key.
		if (1 == getSealEdition()) {
			value = getProperty().getProperty(SEAL_TIME_STAMP_ENABLE);
		} else {
			value = getServerConfigMap().get(SEAL_TIME_STAMP_ENABLE);
			if ("2".equals(value))
				value = getProperty().getProperty(SEAL_TIME_STAMP_ENABLE);
		}
		return value != null && !value.equals("0");
	}

	/**
	 * @return 获取时间戳URL
	 */
	public static String getSealTimestampUrl() {
		String value;
		if (1 == getSealEdition()) {
			value = getProperty().getProperty(SEAL_TIME_STAMP_URL);
		} else {
			// The redirect to the local file depends on the timestamp-enable value being "2", not
			// on the URL entry itself.
			if("2".equals(getServerConfigMap().get(SEAL_TIME_STAMP_ENABLE))){
				value = getProperty().getProperty(SEAL_TIME_STAMP_URL);
			}else{
				value = getServerConfigMap().get(SEAL_TIME_STAMP_URL);
			}
		}
		return value;
	}

	/**
	 * 加载服务器配置信息。
	 */
	public static void loadServerConfig() throws Exception{
		// Requests nine keys: the six time-style keys, the two timestamp keys and the end-date
		// check. Other keys, such as the SEAL_SIGN_ ones, are never taken from the server.
		GetSealConfigRequest request = new GetSealConfigRequest();

		request.addItem(SEAL_TIME_SHOW_ENABLE);
		request.addItem(SEAL_TIME_FORMAT);
		request.addItem(SEAL_TIME_POSITION);
		request.addItem(SEAL_TIME_FONT_NAME);
		request.addItem(SEAL_TIME_FONT_COLOR);
		request.addItem(SEAL_TIME_FONT_SIZE);

		request.addItem(SEAL_TIME_STAMP_ENABLE);
		request.addItem(SEAL_TIME_STAMP_URL);
		request.addItem(SEAL_IS_VERIFY_END_DATE);
		try {
			// The server address comes from the local file via getSealServerNetUrl, not from
			// ConfigConstant.
			ServerManager sManager = ServerManager.getManager(context,
					getSealServerNetUrl());
			GetSealConfigResponse response = sManager.getSealConfig(request);
			// The cached map is replaced only after a response arrives. An exception before this
			// point leaves the previous value in place.
			serverConfigMap = null;
			serverConfigMap = response.getConfigMap();
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown after printing, so explicit callers see the failure, whereas
			// getServerConfigMap swallows it.
			throw e;
		}
	}

	public static Map<String, String> getServerConfigMap() {
		// Loads lazily; after a failure it returns null, and the next call tries the server again.
		if (serverConfigMap == null){
			try {
				loadServerConfig();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return serverConfigMap;
	}
}
