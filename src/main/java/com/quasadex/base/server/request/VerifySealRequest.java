/*
 * Holds the seal, time and type for a seal check, which ServerManager.verifySeal posts as
 * URL-encoded form fields.
 */
package com.quasadex.base.server.request;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 验证印章请求
 *
 */
public class VerifySealRequest implements UrlEncodedForm {
	
	/**
	 * 印章值
	 */
	private String seal;
	
	/**
	 * 时间
	 */
	private String time;
	
	/**
	 * 所需验证内容
	 */
	private String type;

	public String getSeal() {
		return seal;
	}

	public void setSeal(String seal) {
		this.seal = seal;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * All three values come straight from the fields, with type supplied by the caller. An unset
	 * field becomes a null value, and the pair order is fixed.
	 */
	@Override
	public List<NameValuePair> getForm() throws HttpException,
			UnsupportedEncodingException {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("seal", seal));
		param.add(new BasicNameValuePair("time", time));
		param.add(new BasicNameValuePair("type", type));
		return param;
	}

}
