package com.tellafen.pki;

/**
 * 证书有效性验证类<br>
 * 这个类实现了证书的有效性验证。
 */

public final class Verify {
    private Verify() {
    }

    /**
     * 执行证书有效性验证。通常验证失败会抛出异常<br>
     * @param c cert的证书内容
     * @param v 验证器
     * @throws VerifyException
     * @throws CertException
     */
    public static void doVerify(Cert c, Verifier v) throws VerifyException,
            CertException {
        v.verify(c);
    }
}
