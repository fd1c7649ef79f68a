/*
 * Query string for fetching a key and seal by install code. code and deviceID are added in that
 * order, and a field never set stays null.
 */
package com.quasadex.base.server.request;

import java.io.UnsupportedEncodingException;

/**
 * 用安装码获取证书与印章（版本1）
 */
public class GetKeyAndSealRequest implements UrlParam {
	private String code;
	private String deviceID;

	public void setCode(String code) {
		this.code = code;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("code", code);
		param.addParam("deviceID", deviceID);
		return param.getParam();
	}
}
