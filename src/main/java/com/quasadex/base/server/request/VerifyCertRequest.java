/*
 * Form body for certificate verification, posted through HttpHandler.doPost, with the pairs "cert"
 * and "time" in that order and time passed as text. Each getForm call returns a new list, unset
 * fields go in as null values, and neither declared exception is thrown here.
 */
package com.quasadex.base.server.request;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 验证证书，time 为秒
 */
public class VerifyCertRequest implements UrlEncodedForm {
	private String cert;
	private String time;

	public void setCert(String cert) {
		this.cert = cert;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public List<NameValuePair> getForm() throws HttpException, UnsupportedEncodingException {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("cert", cert));
		param.add(new BasicNameValuePair("time", time));
		return param;
	}
}
