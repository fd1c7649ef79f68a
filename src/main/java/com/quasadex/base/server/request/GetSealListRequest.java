/*
 * Query string with a single certId parameter naming the certificate whose seals are listed. It
 * stays null until setCertId is called.
 */
package com.quasadex.base.server.request;

import java.io.UnsupportedEncodingException;

/**
 * 获取证书的印章列表
 */
public class GetSealListRequest implements UrlParam {
	private String certId;

	public void setCertId(String certId) {
		this.certId = certId;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("certId", certId);
		return param.getParam();
	}
}
