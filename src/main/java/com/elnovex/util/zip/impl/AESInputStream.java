/*
 * Decrypts one AES-encrypted zip entry read from a RandomAccessFile shared with other streams. The
 * constructor reads a 16-byte salt and a 2-byte verification code at pos and derives 66 bytes from
 * the password. It rejects the password unless the last two bytes match the code, then keys the
 * decoder with the first 32 and next 32 bytes. Finally it reads the 10-byte authentication code
 * stored after the data. Decoding.read passes each chunk to decrypt and calls checkEnd at the end
 * of the data.
 */
package com.elnovex.util.zip.impl;

import com.elnovex.utils.latest.encryption.AesHmac;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class AESInputStream extends Decoding implements ZipConstants {
    
    private static final int AUTH_SIZE = 10;
    
    private final byte[] mAuth = new byte[AUTH_SIZE];
    
    private final AesHmac mDecoder = new AesHmac();

    private final int mPosition;
    
    public AESInputStream(RandomAccessFile raf, int pos, String password, ZipEntryImpl entry) throws IOException {
    	super(raf, pos);
    	if(password == null || password.isEmpty()) {
			throw new IllegalArgumentException("password is empty");
		}
		
    	byte[] extran = entry.getExtra();
		if(extran == null) {
			throw new IOException("extran = null");
		} else {
			// Bytes 9 and 10 of the extra field must be zero, as AESOutputStream.init writes them.
			if(extran[9] != 0 || extran[10] != 0) {
				throw new IOException("entry is not STORED AES method");
			}
		}
		
		byte[] salt = new byte[16];
		byte[] verification = new byte[2];
		synchronized (raf) {
			//read the salt and verification code
			raf.seek(pos);
	        raf.read(salt);
			raf.read(verification);
		}
		
		byte[] result = new byte[66]; 
		AesHmac.pbkdf2Hmac(password, salt, result);
		if(verification[0] != result[64] || verification[1] != result[65]) {
			throw new IOException("password is error");
		} else {
			byte[] aesKey = new byte[32];
			byte[] mKey = new byte[32];
			System.arraycopy(result, 0, aesKey, 0, 32);
			System.arraycopy(result, 32, mKey, 0, 32);
			// init decoding engine
			mDecoder.init(aesKey, mKey);
		}
		
		mSharedRaf = raf;
        // Data starts after the 18-byte header and ends size bytes later, where the code sits.
        // With pos 100 and size 50, data spans 118 to 167 and the code is read from 168.
        mOffset = pos + 16 + 2;
        mPosition = mOffset;
        mLength = (int) (mOffset + entry.getSize());
        
        synchronized (mSharedRaf) {
        	mSharedRaf.seek(mLength);
			raf.read(mAuth);
		}
    }
    
	@Override
	protected void decrypt(byte[] buf, int off, int len) throws IOException {
		if(off < 0) {
			throw new IOException("aes decrypt offset < 0");
		} else {
			if(off + len > buf.length) {
				len = buf.length - off;
			}
		}
		if(len <= 0) {
			throw new IOException("aes decrypt length < 0");
		}
		
		// Decoding.read advances mOffset only after decrypt returns, so this holds just for the
		// first chunk; the entry's data has to arrive in a single read call.
		if(mPosition != mOffset) {
			throw new IOException("only support read once");
		}
		// only support read once
		mDecoder.decrypt(buf, off, len);
		
	}

	@Override
	protected boolean checkEnd() {
		byte[] auth = new byte[AUTH_SIZE];
		mDecoder.doFinal(auth);
		// The finalized MAC must equal the stored code byte for byte; Decoding.read throws when
		// this returns false.
		return Arrays.equals(mAuth, auth);
	}

}
