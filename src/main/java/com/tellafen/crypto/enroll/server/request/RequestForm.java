package com.tellafen.crypto.enroll.server.request;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/** The items of a certificate application (OnlineEnroll.requestNew), in the order they are set. */
public class RequestForm implements UrlEncodedForm {

	private List<NameValuePair> form = new ArrayList<NameValuePair>();

	public void SetStringItem(String name, String value) {
		form.add(new BasicNameValuePair(name, value));
	}

	public List<NameValuePair> getForm() {
		return form;
	}
}
