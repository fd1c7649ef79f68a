/*
 * Reads a zip archive through one RandomAccessFile and builds an ordered map from entry name to
 * entry. The map comes either from the central directory, found by searching backward for the end
 * record, or from walking local file headers from offset 0. getInputStream places a bounded
 * RAFStream at an entry's data and wraps it in an inflating stream for method 8. For method 99 it
 * hands the position to AESInputStream with the password from setPassword; otherwise it returns
 * the stream raw. All streams share the file and lock on it, and close clears the reference so
 * later calls fail in checkNotClosed.
 */
package com.elnovex.util.zip.impl;

import android.util.Log;

import com.elnovex.util.zip.ZipEntry;
import com.elnovex.util.zip.ZipReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class FilterReader implements ZipReader, ZipConstants {
	
	  /**
     * Mode value accepted by {@link #FilterReader(File, int)}
    */
    public static final int OPEN_READ = 1;

	/**
	 * Bit 0 of the general-purpose flags marks an encrypted entry, the bit AESOutputStream.init
	 * sets.
	 */
	static final int GPBF_DATA_ENCRYPT_FLAG = 1 << 0;

	static final int GPBF_DATA_DESCRIPTOR_FLAG = 1 << 3;

	/**
     * if this bit is set then the filename and comment fields
     * for this entry must be encoded using UTF-8.
     */
	static final int GPBF_UTF8_FLAG = 1 << 11;


    /**
     * Underlying info about zip zipEntrys(if any).
     */
    private final LinkedHashMap<String, ZipEntry> mEntries = new LinkedHashMap<String, ZipEntry>();


    
    /**
     * Buffer size used when reading the central directory.
     */
	final static int TEMP_BUFFER_SIZE = 4096;
	
	static final int ENDSIG_BUFFER_SIZE = 100; 

	/**
	 * 65535 is the largest comment an end record can carry, so the backward search in
	 * readCentralDir starts that far before the first 64-byte window.
	 */
	static final int MAX_BUFFER_SIZE = 65536 - 1;
	
	static final int MIN_BUFFER_SIZE = 1024;
	
	private final ZipEntryImpl.LittleEndianReader mLer = new ZipEntryImpl.LittleEndianReader();

	protected ZipEntryImpl mCurrentEntry;

    private final String mFileName;
     
    /**
     * Handed to AESInputStream for method 99 entries; a null or empty value makes that constructor
     * throw.
     */
    String mPassword;
    
    /**
     * Stays -1 until the first non-directory entry is loaded; later entries never change it.
     */
    private int mCompressMethod = -1;
    
    private boolean mEncrypt = false;
    
    /**
     * Open a zip file for reading.
     * 
     * @param file file to open for reading
     */
    
    public FilterReader(File file) throws IOException {
		this.mFileName = file.getPath();
		SecurityManager security = System.getSecurityManager();
		if (security != null) {
			security.checkRead(mFileName);
		}
		
		mRaf = new RandomAccessFile(mFileName, "r");
		// Closes the file if directory parsing throws, and leaves it open on success.
		boolean opened = false;
		try {
			readCentralDir();
			opened = true;
		} finally {
			if (!opened) {
				mRaf.close();
			}
		}
	}
    
    /**
     * Open a zip file by scanning its local file headers instead of the central directory.
     * 
     * @param file file to open for reading
     * @param mode must be {@link #OPEN_READ}
     * @throws IOException if an error occurs
     */
    public FilterReader(File file, int mode) throws IOException {
		// Any mode other than OPEN_READ is rejected before the file is opened.
		if(mode != OPEN_READ) {
			throw new IOException("method != RECOVERY");
		}
		this.mFileName = file.getPath();
		SecurityManager security = System.getSecurityManager();
		if (security != null) {
			security.checkRead(mFileName);
		}
		mRaf = new RandomAccessFile(mFileName, "r");
		boolean opened = false;
		try {
			readCentralDir2();
			opened = true;
		} finally {
			if (!opened) {
				mRaf.close();
			}
		}
	}
	
	/**
	 * Open a zip file for reading.
	 * 
	 * @param name file name to open for reading
	 * @see #FilterReader(File) 
	 * @throws IOException if an error occurs
	 */
    public FilterReader(String name) throws IOException {
		this(new File(name));
	}
	
    @Override
    public void close() throws IOException{
		RandomAccessFile raf = mRaf;
        // actually raf is mostly not null
        if(raf != null) {
        	// Taking the lock waits for a read in progress on this file; mRaf is cleared first so
        	// checkNotClosed fails from then on.
        	synchronized (raf) {
        		mRaf = null;
        		raf.close();
			}
        }
	}

    @Override
	public byte[] read(String name) throws IOException{
		ZipEntryImpl ze = (ZipEntryImpl) getEntry(name);
		if (ze == null) {
            Log.e("ZIP", "entry not found. file:" + mFileName + " entry:" + name);
			return null;
		}
		
		final int sz = (int)ze.getSize();
		// An empty entry is reported like a missing one, with null.
		if (sz <= 0) {
            Log.e("ZIP", "entry not found. file:" + mFileName + " entry:" + name + " size:" + sz);
			return null;
		}
		
		final byte[] buf = new byte[sz];
		final InputStream is = getInputStream(ze);
		try {
			// One read call must fill the whole buffer or IOException is thrown; AESInputStream
			// also needs the whole entry in one call.
			final int len = is.read(buf);
			if(len != sz) {
				throw new IOException("read size != entry size");
			}
		} finally {
			is.close();
		}
		return buf;
	}
	
	/* (non-Javadoc)
	 * @see com.elnovex.util.zip.ZipReader#entries()
	 */
    @Override
	public Enumeration<? extends ZipEntry> entries() {
        checkNotClosed();
        // LinkedHashMap keeps the order in which entries were loaded; each step rechecks that the
        // reader is still open.
        final Iterator<ZipEntry> iterator = mEntries.values().iterator();
		return new Enumeration<ZipEntry>() {

			@Override
			public boolean hasMoreElements() {
				checkNotClosed();
				return iterator.hasNext();
			}

			@Override
			public ZipEntry nextElement() {
				checkNotClosed();
				return iterator.next();
			}
		};
	}
	
	/* (non-Javadoc)
	 * @see com.elnovex.util.zip.ZipReader#getEntry(java.lang.String)
	 */
    @Override
    public ZipEntry getEntry(String entryName) {
        checkNotClosed();
        if (entryName == null) {
            throw new NullPointerException();
        }

        ZipEntry ze = mEntries.get(entryName);
        if (ze == null) {
            // Retries with a trailing slash so a directory is found by its bare name: res finds
            // res/.
            ze = mEntries.get(entryName + "/");
        }
        return ze;
    }
	
	/* (non-Javadoc)
	 * @see com.elnovex.util.zip.ZipReader#getInputStream(com.elnovex.util.zip.ZipEntry)
	 */
    @Override
	public InputStream getInputStream(ZipEntry entry) throws IOException{
		// check if the zipEntry exists first
		ZipEntry entry2 = getEntry(entry.getName());
		// Returns null for an entry not held by this reader under that name.
		if (entry2 == null) {
			return null;
		}

		synchronized (mRaf) {
			final ZipEntryImpl ze = (ZipEntryImpl) entry2;
			
			// offset 28 of the local header holds the extra field length
			final RAFStream rafstrm = new RAFStream(mRaf, ze.mLocalHeaderRelOffset + 28);
            // Reading the 2-byte length moves the stream to offset 30, the end of the fixed
            // header, so the skip lands on the data. With the header at 1000, a name of 8 and an
            // extra field of 4, data starts at 1042. The local extra length is used because it may
            // differ from the central one.
            int localExtraLength = mLer.readShortLE(rafstrm);
                               
			// skip name and extra field, then limit the stream to the entry data
			rafstrm.skip(ze.mNameLen + localExtraLength);
            rafstrm.mLength = rafstrm.mOffset + ze.mCompressedSize;
			
			// 8: deflated
			if (ze.mCompressionMethod == 8) {
				// buffer between 1024 and 65535 bytes, sized after the entry
				int bufSize = Math.max(1024, (int) Math.min(entry2.getSize(), 65535L));
	
				// Inflater(true) expects raw deflate data without a zlib wrapper, as zip stores
				// it; bufSize is 1024 for a 500-byte entry and 65535 for a 200000-byte one.
				return new ZipInflaterInputStream(rafstrm, new Inflater(true), bufSize, entry2);
			} else if (ze.mCompressionMethod == 99) {
				// 99: AES encrypted
				return new AESInputStream(mRaf, (int)rafstrm.mOffset, mPassword, ze);
			} else {
				// Stored entries come back as the RAFStream itself, limited to the compressed
				// size.
				return rafstrm;
			}
		}
	}
	
    /**
     * @return the path of the zip file
     */
    @Override
    public String getName() {
    	return mFileName;
	}
    
	/* (non-Javadoc)
	 * @see com.elnovex.util.zip.ZipReader#size()
	 */
    @Override
	public int size() {
		checkNotClosed();
		return mEntries.size();
	}
	

    @Override
	public void setPassword(String password) {
		mPassword = password;
    }    

    @Override
    public boolean isEncrypt() {
        return mEncrypt;
    }    
	
    RandomAccessFile getRandomAccessFile() {
    	return mRaf;
    }
    
    private RandomAccessFile mRaf;
    
	private void readCentralDir() throws IOException {
		// Scan back, looking for the End Of Central Directory field.  If the zip file doesn't
		// have an overall comment (unrelated to any per-entry comments), we'll hit the EOCD
		// on the first try.

        long scanOffset = mRaf.length() - 64;
        // The end record is at least 22 bytes, so a shorter file cannot hold one. The first look
        // covers only the last 64 bytes, which is enough when the archive has no comment.
        if (mRaf.length() < 22) {
            throw new IOException(
                    "too short to be Zip(" + mRaf.length() + "): " + mFileName);
        }
        if (scanOffset < 0) {
            scanOffset = 0;
        }

		byte[] rbuf = new byte[64];
        mRaf.seek(scanOffset);
        mRaf.read(rbuf);
        int pos;
        // pos stops at 60 so pos+3 stays inside the 64-byte buffer; in a file shorter than 64
        // bytes the rest of the buffer stays zero.
        for (pos = 0; pos < 61; pos++) {
            if (rbuf[pos] == 'P' && rbuf[pos+1] == 'K' && rbuf[pos+2] == 5 && rbuf[pos+3] == 6) {
                // Skips the 4-byte signature to land on the record's fields.
                mRaf.seek(pos + scanOffset + 4);
                break;
            }
        }
        // Second try: reads up to 65538 bytes starting 65536 before the first window and searches
        // backward. With a file length of 100000, scanOffset is 99936 and the read starts at
        // 34400; a start below 0 becomes 0.
        if (pos >= 61) {
            final int stop = 0;
            long offset = scanOffset - MAX_BUFFER_SIZE - 1;
            if (offset < stop) {
                offset = stop;
            }
            rbuf = new byte[65538];
            mRaf.seek(offset);
            int n = mRaf.read(rbuf) - 3;
            while (rbuf[n] != 'P' || rbuf[n+1] != 'K' || rbuf[n+2] != 5 || rbuf[n+3] != 6) {
                if (--n <= 0) {
                    throw new IOException("EOCD not found; not a Zip archive?" + getName());
                }
            }
            // n is relative to the buffer, so offset is added back to get the file position after
            // the signature.
            mRaf.seek(n + offset + 4);
        }

        final RAFStream rafs = new RAFStream(mRaf, mRaf.getFilePointer());
        // The fields after the signature are read in order: disk numbers, entry counts, directory
        // size, directory offset and comment length.
        BufferedInputStream bin = new BufferedInputStream(rafs, 22);

        int diskNumber = mLer.readShortLE(bin);
        int diskWithCentralDir = mLer.readShortLE(bin);
        int numEntries = mLer.readShortLE(bin);
        int totalNumEntries = mLer.readShortLE(bin);
        /*centralDirSize =*/ mLer.readIntLE(bin); 
		long centralDirOffset = mLer.readIntLE(bin);
		/*commentLen =*/ mLer.readShortLE(bin);

		// Only single-disk archives are accepted.
		if (numEntries != totalNumEntries ||
				diskNumber != 0 ||
				diskWithCentralDir != 0) {
			throw new IOException("spanned archives not supported");
		}
		
		// Seek to the first CDE and read all entries.
        RAFStream rafstrm = new RAFStream(mRaf, centralDirOffset);
        BufferedInputStream bin2 = new BufferedInputStream(rafstrm, TEMP_BUFFER_SIZE);
        for (int i = 0; i < numEntries; i++) {
			// Each constructor call parses one central directory record from bin2, so records are
			// consumed in order.
			ZipEntryImpl newEntry = new ZipEntryImpl(mLer,bin2);
            // A repeated name replaces the earlier entry but keeps its place in the map's order.
            mEntries.put(newEntry.getName(), newEntry);
			if(!newEntry.isDirectory()) {
				if(mCompressMethod == -1) {
					mCompressMethod = newEntry.getMethod();
				}
				if(!mEncrypt) {
					mEncrypt = newEntry.getMethod() == 99;
				}
			}
		}
    }
    
	private void readCentralDir2() throws IOException {
		if(mRaf.length() < 22) {
			throw new IOException("too short to be Zip(" + mRaf.length() + "): " + mFileName);
		}

        byte[] buf = new byte[1024];
        int curOffset = 0;
        int length = (int) mRaf.length();
        ZipEntryImpl ze;
        // walk the local file headers one after another
        do {
            mRaf.seek(curOffset);
            // A read of under 28 bytes ends the scan and keeps the entries found so far; so does a
            // missing header signature below.
            if (mRaf.read(buf) < 28) {
                return;
            }
            // local file header signature "PK\3\4"
            if (ZipEntryImpl.toInt(buf, 0) != 67324752L) {
                return;
            }
            try {
                ze = new ZipEntryImpl(buf, curOffset);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            mEntries.put(ze.getName(), ze);
            // The next header follows 30 fixed bytes, the name, the compressed data and the extra
            // field: at offset 0 with name 10, data 100 and extra 20, it is at 160.
            curOffset = (int) (curOffset + (ze.mNameLen + 30 + ze.mCompressedSize));
            if (ze.mExtra != null) {
                curOffset += ze.mExtra.length;
            }
            if (!ze.isDirectory()) {
                if (mCompressMethod == -1) {
                    mCompressMethod = ze.getMethod();
                }
                if (!mEncrypt) {
                    mEncrypt = ze.getMethod() == 99;
                }
            }
        } while (curOffset <= length);
        // the last entry runs past the end of the file: cut it to what is there
        if (ze.mCompressionMethod != 99) {
            // Both sizes lose the overshoot: with length 1000 and curOffset 1010 they drop by 10.
            // AES entries keep their sizes.
            ze.mSize -= (long) (curOffset - length);
            ze.mCompressedSize -= (long) (curOffset - length);
        }
	}

	private void checkNotClosed() {
		// mRaf is null only after close.
		if (mRaf == null) {
            throw new IllegalStateException("Zip file closed");
        }
	}

	/**
	 * size must be at least 4, since all four bytes are written.
	 */
	static byte[] toByteArray(int n, int size) {
        byte[] buf = new byte[size];

        toByteArray(n, buf, 0);
        return buf;
    }

	static byte[] toByteArray(int n, byte[] output, int offset) {
        // Little-endian: 0x12345678 becomes 78 56 34 12.
        output[offset]=(byte) n;
        output[offset + 1]=(byte) (n >> 8);
        output[offset + 2]=(byte) (n >> 16);
        output[offset + 3]=(byte) (n >> 24);
        return output;
    }

    /**
     * Bounded view of the shared file with its own position. Each read seeks under the file's
     * lock, and mLength starts at the file length until a caller narrows it.
     */
    static class RAFStream extends InputStream {

        RandomAccessFile mSharedRaf;
        long mOffset;
        long mLength;
        
        public RAFStream(RandomAccessFile raf, long pos) throws IOException {
        	
            mSharedRaf = raf;
            mOffset = pos;
            mLength = raf.length();
        }
        
        @Override
        public int available() throws IOException {
            // Reports 0 rather than a negative count once the position passes the end.
            return mOffset < mLength ? (int) (mLength - mOffset) : 0;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            // Masks to 0..255 so a byte value of -1 is not confused with end of stream.
            return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
        }

        @Override
        public int read(byte[] buffer, int off, int len) throws IOException {
            synchronized (mSharedRaf) {
                mSharedRaf.seek(mOffset);
                if (len > mLength - mOffset) {
                    len = (int) (mLength - mOffset);
                }
                int count = mSharedRaf.read(buffer, off, len);
                if (count > 0) {
                    mOffset += count;
                    return count;
                } else {
                    // Zero or -1 from the file both become -1, so a zero-length request also
                    // returns -1.
                    return -1;
                }
            }
        }
        
        @Override
        public long skip(long charCount) throws IOException {
            if (charCount > mLength - mOffset) {
                charCount = mLength - mOffset;
            }
            mOffset += charCount;
            return charCount;
        }

    }

    /**
     * Keeps reading until the request is filled or the data ends, and counts inflated bytes so
     * available can report what is left of the entry.
     */
    static class ZipInflaterInputStream extends InflaterInputStream {
        ZipEntry mEntry;
        long mBytesRead = 0;
        /**
         * Set to true if we have called close() for this stream.
         */
        boolean mClosed = false;

        public ZipInflaterInputStream(InputStream is, Inflater inf, int bsize,
                ZipEntry entry) {
            super(is, inf, bsize);
            mEntry = entry;
        }
        
        @Override
        public int read(byte buffer[], int off, int nbytes) throws IOException {
            int nTotal = nbytes;
            while (nbytes > 0) {
                int nRead = super.read(buffer, off, nbytes);
                if (nRead == -1) {
                    break;
                }

                off += nRead;
                nbytes -= nRead;
                mBytesRead += nRead;
            }
            // Returns -1 only when nothing was read: asking for 100 and getting 60 before the end
            // returns 60, and a request for 0 bytes returns -1.
            return nTotal > nbytes ? nTotal - nbytes : -1;
        }
        
        @Override
        public int available() throws IOException {
            // This is 0 after close, or once the inflater reports nothing left; otherwise it is
            // the entry size less the bytes read so far.
            return mClosed ? 0 : super.available() != 0 ? (int)(mEntry.getSize() - mBytesRead) : 0;
        }
        
        @Override
        public void close() throws IOException {
            if (!mClosed) {
                mClosed = true;
                super.close();
                // Releases the Inflater passed in by getInputStream; mClosed keeps this from
                // running twice.
                inf.end();
            }
        }
    }
}
