package com.tellafen.crypto.enroll.server.request;

import org.apache.http.NameValuePair;

import java.util.List;

/** A request posted as an application/x-www-form-urlencoded form (HttpHandler.doPost). */
public interface UrlEncodedForm {
	public List<NameValuePair> getForm();
}
