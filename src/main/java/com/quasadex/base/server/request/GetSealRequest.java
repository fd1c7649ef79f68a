/*
 * Query string with a single sealSN parameter naming the seal to fetch. The serial stays null
 * until setSealSN is called.
 */
package com.quasadex.base.server.request;

import java.io.UnsupportedEncodingException;

/**
 * 获取印章
 */
public class GetSealRequest implements UrlParam {
	private String sealSN;

	public void setSealSN(String sealSN) {
		this.sealSN = sealSN;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("sealSN", sealSN);
		return param.getParam();
	}
}
