/*
 * Builds the query string carrying the phone number for an install-code request. The phone stays
 * null until setPhone is called.
 */
package com.quasadex.base.server.request;

import java.io.UnsupportedEncodingException;

/**
 * 以短信获取安装码
 */
public class GetInstallCodeRequest implements UrlParam {
	private String phone;

	public void setPhone(String phone) {
		this.phone = phone;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("phone", phone);
		return param.getParam();
	}
}
