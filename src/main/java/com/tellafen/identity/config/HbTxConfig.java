package com.tellafen.identity.config;

/**
 * The identity server's settings: the MAC's algorithm name sent with each request.
 */
public class HbTxConfig {
    public static String codeType = "SHA256";
}
