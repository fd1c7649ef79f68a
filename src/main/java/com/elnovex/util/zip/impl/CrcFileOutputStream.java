/*
 * Writes to a file like FileOutputStream while keeping a running CRC-32 of every byte written,
 * which getCrc reads back. The one-array and single-byte writes both go through the three-argument
 * write, so the checksum sees each byte once.
 */
package com.elnovex.util.zip.impl;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public class CrcFileOutputStream extends FileOutputStream {
	
	protected CRC32 mOutCrc = new CRC32();
	
	private final byte mOne[] = new byte[1];
	
	public CrcFileOutputStream(File file) throws FileNotFoundException {
        super(file);
    }
	
	public CrcFileOutputStream(File file, boolean append) throws FileNotFoundException {
		super(file, append);
	}
	
	public CrcFileOutputStream(FileDescriptor fd) {
        super(fd);
    }

    public CrcFileOutputStream(String path) throws FileNotFoundException {
        super(path);
    }
    
    public CrcFileOutputStream(String path, boolean append) throws FileNotFoundException {
        super(path, append);
    }
    
    public long getCrc() {
    	return mOutCrc.getValue();
    }
    
    @Override
    public void write(byte buffer[]) throws IOException {
        write(buffer, 0, buffer.length);
    }
    
    @Override
    public void write(byte buffer[], int offset, int count) throws IOException {
        // The checksum is updated before the write, so bytes from a write that then throws are
        // already counted.
        mOutCrc.update(buffer, offset, count);
        super.write(buffer, offset, count);
    }
    
    @Override
    public void write(int oneByte) throws IOException {
        // Only the low 8 bits of the int are written; the one-byte array is reused for each call.
        mOne[0] = (byte) oneByte;
        write(mOne, 0, 1);
    }
}
