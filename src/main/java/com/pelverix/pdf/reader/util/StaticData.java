package com.pelverix.pdf.reader.util;

import android.content.SharedPreferences;

/**
 * 全局数据
 */
public class StaticData {
	/** 应用的配置（"MobileSign_APP"），由Application创建 */
	public static SharedPreferences mySharedPreferences;
}
