package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;

/** A request's URL query: "" or "?name=value&...". */
public interface UrlParam {
	public String getParam() throws UnsupportedEncodingException;
}
