package com.tellafen.crypto.enroll.alipay;

/** Base64 (RFC 2045 alphabet): encode without line breaks, decode ignoring them. */
public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
