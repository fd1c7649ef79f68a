/*
 * Holds the seal, time and items for a detailed seal check, which ServerManager.verifySealDetail
 * posts as URL-encoded form fields with a constant type value added.
 */
package com.quasadex.base.server.request;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 验证印章细节请求
 *
 */
public class VerifySealDetailRequest implements UrlEncodedForm {
	
	/**
	 * 印章值
	 */
	private String seal;
	
	/**
	 * 时间
	 */
	private String time;
	
	/**
	 * 验证项
	 */
	private String items;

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
	
	public String getItems() {
		return items;
	}

	public void setItems(String items) {
		this.items = items;
	}

	/**
	 * The HttpException declared here is the Apache one from the imports. Unset fields are passed
	 * through as null values.
	 */
	@Override
	public List<NameValuePair> getForm() throws HttpException,
			UnsupportedEncodingException {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("seal", seal));
		param.add(new BasicNameValuePair("time", time));
		param.add(new BasicNameValuePair("items", items));
		// Type is always the literal "100"; unlike VerifySealRequest, callers cannot change it.
		param.add(new BasicNameValuePair("type", "100"));
		return param;
	}

}
