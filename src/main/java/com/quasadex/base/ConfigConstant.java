/*
 * Supplies built-in fallback values for seal configuration keys, held in a static map that is
 * filled once when the class loads. The keys are the constants declared on ConfigManager, and
 * callers look values up through getValue.
 */
package com.quasadex.base;

import java.util.HashMap;
import java.util.Map;

public class ConfigConstant {
	
	private static Map<String, String> mDefaultConfigMap = new HashMap<String, String>() {
		{
			put(ConfigManager.BASE_SEAL_EDITION, "1");
			put(ConfigManager.BASE_SEAL_VERSION, "1.0");
			put(ConfigManager.BASE_SEAL_APP_NAME, "AndroidPDF");
			put(ConfigManager.BASE_SEAL_APP_VERSION, "1.0");
			put(ConfigManager.SEAL_IS_VERIFY_END_DATE, "1");

			put(ConfigManager.SEAL_SERVER_NET_URL, "http://203.0.113.71:389/WYSealService/interface");
			put(ConfigManager.SEAL_SERVER_SINGLE_URL, "http://192.168.4.90:8080/TXSealRegister/interface");
			
			put(ConfigManager.SEAL_TIME_SHOW_ENABLE, "0");
			put(ConfigManager.SEAL_TIME_FORMAT, "0");
			// Kept as a text label; getSealTimePosition returns whatever string it finds without
			// parsing it.
			put(ConfigManager.SEAL_TIME_POSITION, "居下");
			put(ConfigManager.SEAL_TIME_FONT_NAME, "宋体");
			put(ConfigManager.SEAL_TIME_FONT_COLOR, "000000");
			put(ConfigManager.SEAL_TIME_FONT_SIZE, "8");
			put(ConfigManager.SEAL_TIME_STAMP_ENABLE, "0");
			put(ConfigManager.SEAL_TIME_STAMP_URL, "http://192.168.3.112:8080/tsa/service");
			put(ConfigManager.SEAL_VERIFY_SVS_ENABLE, "0");
			put(ConfigManager.SEAL_VERIFY_SVS_URL, "0.0.0.0");
			
			put(ConfigManager.WRITE_FULLSCREEN_TYPE, "0");
			 
			put(ConfigManager.SEAL_SIGN_ENABLE, "1");
			put(ConfigManager.SEAL_SIGN_COLOR ,"0");
			put(ConfigManager.SEAL_SIGN_WIDTH ,"60");
			// Colours are separated by semicolons and the list ends with one, so a split on ";"
			// yields a trailing empty entry unless the splitter drops it.
			put(ConfigManager.SEAL_SIGN_USEABLECOLOR ,"0;FF0000;00FF00;0000FF;FFFF00;00FFFF;FF00FF;808000;008080;800080;");
		}
	};

	/**
	 * Returns null for any key that has no entry here, such as SCREEN_ORIENTATION, so callers must
	 * handle a missing default.
	 */
	public static String getValue(String key) {
		return mDefaultConfigMap.get(key);
	}
}
