/*
 * Query string with sealSN followed by time. time is passed as text, so the caller formats the
 * seconds value itself, and unset fields stay null.
 */
package com.quasadex.base.server.request;

import java.io.UnsupportedEncodingException;

/**
 * 获取印章状态，time 为秒
 */
public class GetSealStatusRequest implements UrlParam {
	private String sealSN;
	private String time;

	public void setSealSN(String sealSN) {
		this.sealSN = sealSN;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("sealSN", sealSN);
		param.addParam("time", time);
		return param.getParam();
	}
}
