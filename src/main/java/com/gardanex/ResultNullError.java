package com.gardanex;

/** The answer the cloud calls give when an argument is missing. */
public class ResultNullError {
	public static String getValue() {
		return "{\"code\":\"-1\",\"message\":\"参数不能为空\"}";
	}
}
