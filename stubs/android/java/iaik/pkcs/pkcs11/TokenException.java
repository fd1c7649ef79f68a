package iaik.pkcs.pkcs11;

/**
 * Stand-in for the IAIK PKCS#11 wrapper's token error (the wrapper on Maven Central,
 * org.xipki.iaik:sunpkcs11-wrapper, has no byte[] encrypt(byte[]) and needs the JDK's SunPKCS11).
 */
public class TokenException extends Exception {
    public TokenException(String message) {
        super(message);
    }
}
