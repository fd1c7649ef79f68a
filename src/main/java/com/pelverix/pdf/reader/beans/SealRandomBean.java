/*
 * Carries one response string, randomString, through a plain getter and setter.
 */
package com.pelverix.pdf.reader.beans;

/**
 * 签章服务器getRandom.do的应答
 */
public class SealRandomBean {
    private String randomString;

    public String getRandomString() {
        return randomString;
    }

    public void setRandomString(String randomString) {
        this.randomString = randomString;
    }
}
