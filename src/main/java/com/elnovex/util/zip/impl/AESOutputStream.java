/*
 * Encrypts a zip entry's data with AES and an HMAC, both keyed from a password. Calls must come in
 * this order: setPassword, then init with a ZipEntryImpl, then writeHeader, the array writes, and
 * writeFooter. init draws a random 16-byte salt, derives 66 bytes, splits them into AES key, MAC
 * key and verification code, and marks the entry. The resulting layout of 18-byte header,
 * encrypted data and 10-byte code is the one AESInputStream reads back.
 */
package com.elnovex.util.zip.impl;

import com.elnovex.utils.latest.encryption.AesHmac;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Random;

public class AESOutputStream extends Encoding implements ZipConstants {
	
    /** 
     * the keyLen is 256
     */
    static final int KEY_SIZE_BIT = 256;
    
    static final int KEY_SIZE_BYTE = KEY_SIZE_BIT / 8;
    
    /** 
     * AES key + HMAC key + 2 bytes of password verification = 66
     */
    static final int KEY_PKDF_SIZE = KEY_SIZE_BYTE * 2 + 2;
    
    /**
     * truncate a hash = 160 = 20 bytes
     */
    static final int HMAC_SIZE = 20;
    
    /**
     * truncate the auth code
     */
    static final int AUTHEN_CODE_SIZE = 10;
    
    private static final int AES_SIZE = 7;
	
	private static final int AES_VEND0 = 0x41;
	
	private static final int AES_VEND1 = 0x45;
	
	private static final int AES_FALG = 0x99;

	private static final Random RANDOM = new SecureRandom(); 

	private String mPassword;
    
    /**
     * 16 bytes, the salt size AESInputStream reads.
     */
    private final byte[] mSalt = new byte[KEY_SIZE_BYTE/2];
    
    private final byte[] mVerification = new byte[2];
    
    private final byte[] mHmacResult = new byte[HMAC_SIZE];
    
    private final AesHmac mEncoder = new AesHmac();
	
	private final byte[] mAesKey = new byte[KEY_SIZE_BYTE];
	
	private final byte[] mMacKey = new byte[KEY_SIZE_BYTE];

	public AESOutputStream(OutputStream out) {
		super(out);
	}
	
	@Override
	public void close() throws IOException {
		super.close();
	}
	
	@Override
    public void write(byte buffer[]) throws IOException {
        write(buffer, 0, buffer.length);
    }
	
	@Override
	public void write(byte buffer[], int offset, int count) throws IOException {
        if (offset > buffer.length || offset < 0) {
            throw new ArrayIndexOutOfBoundsException("Offset out of bounds: " + offset);
        }
        if (count < 0 || count > buffer.length - offset) {
            throw new ArrayIndexOutOfBoundsException("Length out of bounds: " + count);
        }
        // Encryption runs in place on a copy, so the caller's buffer keeps its plain bytes.
        final byte[] data = new byte[count];
        System.arraycopy(buffer, offset, data, 0, count);
        mEncoder.encrypt(data, 0, count);
        out.write(data, 0, count);
    }
	
	@Override
    public void write(int oneByte) throws IOException {
        // Single-byte writes are refused; data must come through the array forms.
        throw new IOException("it doesn't support");
    }
	
	@Override
	public void setPassword(String password) {
		mPassword = password;
	}
	
	@Override
	public void init(Object entry) throws IOException {
		// Only the password is checked; a null password stops init before any key is derived.
		if(mPassword == null) {
			throw new IllegalArgumentException(mPassword == null ? "password == null" : "salt == null");
		}
		// generate salt
		RANDOM.nextBytes(mSalt);
		
		final byte[] mKey = new byte[KEY_PKDF_SIZE];
		AesHmac.pbkdf2Hmac(mPassword, mSalt, mKey);
		
		// split
		System.arraycopy(mKey, 0, mAesKey, 0, KEY_SIZE_BYTE);
		System.arraycopy(mKey, KEY_SIZE_BYTE, mMacKey, 0, KEY_SIZE_BYTE);
		// Bytes 64 and 65 of the derived output form the verification code, the same two
		// AESInputStream compares against.
		System.arraycopy(mKey, KEY_SIZE_BYTE*2, mVerification, 0, 2);
		
		// init encoding engine
		mEncoder.init(mAesKey, mMacKey);
		
		// update entry
		final ZipEntryImpl impl = (ZipEntryImpl)entry;
		// An encrypted entry carries a CRC of 0, and bit 0 of its flags is set below.
		impl.setCrc(0);
		// mark the entry as encrypted
		impl.setFlags(impl.getFlags() | 1);
		
		// Bytes 9 and 10 are zero, which AESInputStream requires before it will open the entry.
		final byte[] extran = new byte[] {0x01, (byte)AES_FALG, 0x07, 0x00, 0x02, 0x00, 0x41, 0x45, 0x03, 0x00, 0x000};
		impl.setExtra(extran);
	}
	
	@Override
	public void writeHeader() throws IOException {
		out.write(mSalt);
		out.write(mVerification);
	}

	@Override
	public int writeFooter() throws IOException {
		mEncoder.doFinal(mHmacResult);
		// Only the first 10 of the 20 MAC bytes are stored, the size AESInputStream reads as its
		// code; the return value is 0 in every case.
		out.write(mHmacResult, 0, AUTHEN_CODE_SIZE);
		return 0;
	}

	@Override
	String getPassword() {
		return mPassword;
	}
	

}
