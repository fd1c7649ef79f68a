package com.tellafen.crypto.enroll.server;

import org.apache.http.cookie.Cookie;

/** A cookie the enrolment server set, and the one kept for the process (HttpHandler.doPost). */
public class HttpCookies {

	private static HttpCookies context;

	private Cookie cookie;

	public void setCookie(Cookie cookie) {
		this.cookie = cookie;
	}

	public static void setContext(HttpCookies cookies) {
		context = cookies;
	}
}
