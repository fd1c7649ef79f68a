/*
 * Builds a ten-character string at construction by drawing each character uniformly from strChar
 * with SecureRandom; getstrRandom returns it.
 */
package com.tellafen.pki;

import java.security.SecureRandom;

public class RandomGen {
	String strChar="23456789abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUWXYZ";
	String strRandom="";
	public RandomGen() {
		SecureRandom random=new SecureRandom();
		for(int i=0; i<10; i++){
			int pos=random.nextInt(strChar.length());
			strRandom=strRandom+strChar.charAt(pos);
		}

	}
	public String getstrRandom(){
		return strRandom;
	}
}
