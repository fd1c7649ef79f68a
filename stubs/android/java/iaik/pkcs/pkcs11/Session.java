package iaik.pkcs.pkcs11;

/**
 * Stand-in for a session of the IAIK PKCS#11 wrapper (see TokenException). No PKCS#11 module is
 * present, so no operation is ever initialised on a session: encrypt and decrypt refuse, as a
 * token does without C_EncryptInit / C_DecryptInit.
 */
public class Session {
    public byte[] encrypt(byte[] data) throws TokenException {
        throw new TokenException("CKR_OPERATION_NOT_INITIALIZED");
    }

    public byte[] decrypt(byte[] data) throws TokenException {
        throw new TokenException("CKR_OPERATION_NOT_INITIALIZED");
    }
}
