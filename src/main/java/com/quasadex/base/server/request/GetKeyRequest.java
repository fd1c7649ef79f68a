/*
 * Same query shape as the key-and-seal request, but the device identifier is sent under the name
 * "device". Both fields stay null until set.
 */
package com.quasadex.base.server.request;

import java.io.UnsupportedEncodingException;

/**
 * 用安装码获取证书（版本2）
 */
public class GetKeyRequest implements UrlParam {
	private String code;
	private String device;

	public void setCode(String code) {
		this.code = code;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("code", code);
		param.addParam("device", device);
		return param.getParam();
	}
}
