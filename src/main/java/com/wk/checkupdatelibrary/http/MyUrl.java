package com.wk.checkupdatelibrary.http;

/**
 * The update server's check URL, read once from the system property "MyUrl.UPDATE" (the code
 * names no host: without it there is no update server, and the check finds no update).
 */
public class MyUrl {
    public static String UPDATE = System.getProperty("MyUrl.UPDATE", "");
}
