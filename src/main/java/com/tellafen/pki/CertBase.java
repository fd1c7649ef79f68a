/*
 * Lets a certificate's content be set from text, bytes or a stream, and read back as PEM variants
 * or DER.
 */
package com.tellafen.pki;

import java.io.InputStream;

/**
 * 基本证书接口：证书内容的设置与各种编码形式的获取
 */
public interface CertBase {

    void set(String c) throws CertCodingException;

    void set(byte[] c) throws CertCodingException;

    void set(InputStream in) throws CertCodingException;

    String getPEM();

    String getPEMWithoutLines();

    String getPEMWithBeginAndEnd();

    byte[] getDER();
}
