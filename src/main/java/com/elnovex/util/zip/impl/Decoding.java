/*
 * Base for input streams that read an entry's bytes from a RandomAccessFile shared with other
 * readers, between mOffset and an end position mLength that the subclass sets. Each array read
 * seeks, reads and decodes under a lock on the shared file, then advances mOffset. Once the end is
 * reached it asks the subclass to verify the entry. Single-byte reads, reset and skip all throw.
 */
package com.elnovex.util.zip.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public abstract class Decoding extends InputStream {
	
	/**
	 * current read position in the file
	 */
    protected int mOffset;

    /**
     * it is the end position of the entry
     */
    protected int mLength;
    
    /**
     * simulate an extra shared RandomAccessFile
     */
    protected RandomAccessFile mSharedRaf;
    
    public Decoding(RandomAccessFile raf, int pos) {
        mOffset = pos;
        mSharedRaf = raf;
    }
    
    @Override
    public int available() throws IOException {
        return mLength - mOffset;
    }
    
    @Override
    public int read() throws IOException {
    	throw new IOException("not support read()");
    }
    
    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }
    
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
    	if (offset > buffer.length || offset < 0) {
            throw new ArrayIndexOutOfBoundsException("Offset out of bounds: " + offset);
        }
        if (length < 0 || length > buffer.length - offset) {
            throw new ArrayIndexOutOfBoundsException("Length out of bounds: " + length);
        }
        
        if (mOffset >= mLength) {
            // At the end a zero-length request returns 0 and any other returns -1.
            return length == 0 ? 0 : -1;
        }
    	int result;
        // Other streams move the same file pointer, so seek and read must happen together under
        // its lock.
        synchronized (mSharedRaf) {
            mSharedRaf.seek(mOffset);
            // Requests are cut at the entry end: at offset 118 with end 168, a 100-byte request
            // reads 50.
            if (length > mLength - mOffset) {
                length = (int) (mLength - mOffset);
            }
            result = mSharedRaf.read(buffer, offset, length);
            if (result > 0) {
                decrypt(buffer, offset, result);
                mOffset += result;
            }
        }
        // Verification runs once the last byte is read. On failure the decoded bytes are already
        // in the buffer, but an IOException is thrown instead of a count.
        if(mOffset == mLength && !checkEnd()) {
        	throw new IOException("check entry error");
        }
        return result;
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("doesn't support reset");
    }    
    
    @Override
    public long skip(long charCount) throws IOException {
    	throw new IOException("doesn't support skip");
    }
    
    abstract protected void decrypt(byte[] buf, int offset, int len) throws IOException;
    
    abstract protected boolean checkEnd();

}
