package com.quasadex.base.server.request;

import java.io.UnsupportedEncodingException;

/**
 * 附加在 Url 后面的请求参数
 */
public interface UrlParam {
	/** 以 "?" 开始的查询串，没有参数时为 "" */
	String getParam() throws UnsupportedEncodingException;
}
