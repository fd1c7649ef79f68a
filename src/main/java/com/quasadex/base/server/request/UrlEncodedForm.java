/*
 * Supplies the name-value pairs that HttpHandler.doPost encodes as a UTF-8 form body. A library
 * HttpException thrown here is rewrapped there.
 */
package com.quasadex.base.server.request;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;

/**
 * 以 application/x-www-form-urlencoded 提交的表单
 */
public interface UrlEncodedForm {
	List<NameValuePair> getForm() throws HttpException, UnsupportedEncodingException;
}
