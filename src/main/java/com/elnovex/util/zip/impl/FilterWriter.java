/*
 * Writes ZIP archives whose entries are either STORED or AES (method 99). Each entry's local
 * header, name, extra field and data go straight to the wrapped stream, while the matching
 * central-directory records are buffered in memory. An entry is opened by putNextEntry, filled
 * through write, and ended by closeEntry, whose writeCentralDir appends the directory record and
 * advances the running local-header offset. The path and file helpers wrap that cycle, and move
 * instead copies an entry's raw local record from a reader. Reached through close, finish appends
 * the end-of-central-directory record and an 18-byte trailer in its comment field.
 */
package com.elnovex.util.zip.impl;

import com.elnovex.util.zip.ZipEntry;
import com.elnovex.util.zip.ZipReader;
import com.elnovex.util.zip.ZipWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Vector;
import java.util.zip.CRC32;

/*
*  写出 STORED 或 AES 格式的 ZIP 文件:
*  每个条目的本地头 + 名字 + EXTRA + 数据,
*  之后是中央目录、目录结束记录,
*  最后是 "EREB" 尾部(总长度与 CRC)
*/
public class FilterWriter extends FilterOutputStream implements ZipWriter, ZipConstants {
	/**
	 * Written as "version needed" in local headers and as both version fields of each
	 * central-directory record.
	 */
	private static final int ZIP_LOCAL_HEADER_VERSION_NEEDED = 0x0014;

	
    /**
     * Number of trailer bytes after the trailer's own 2-byte length field: "EREB"(4) + 0(2) +
     * size(4) + CRC(4) + CRC(4) = 18.
     */
    static final int COMMENT_SIZE = 18;

    /**
     * Method given to entries whose method is still -1 (unset); only 0 and 99 are accepted here.
     */
    protected int mCompressMethod = 0;
    
    /**
     * Receives entry data for non-STORED entries; null while the writer method is STORED.
     */
    protected Encoding mEncoder;
    
	/**
	 * Names already written, used to reject duplicates and as the entry count in the end record.
	 */
	protected final Vector<String> mEntries = new Vector<String>();

    /**
     * Central directory built up in memory; finish sets it to null, and checkClosed treats null as
     * closed.
     */
    protected ByteArrayOutputStream mDir = new ByteArrayOutputStream();
    
    protected final CRC32 mCrc = new CRC32();

    /**
     * Offset of the current entry's local header, i.e. the summed size of all earlier local
     * records; after the last entry it is where the central directory starts.
     */
    protected int mOffset = 0;
    
    /**
     * Size of the current entry's local record, summed in closeEntry and writeCentralDir and reset
     * to 0 afterwards.
     */
    protected int mCurOffset = 0;

    protected ZipEntryImpl mCurrentEntry;
    
    /**
     * UTF-8 name length and bytes, set by putNextEntry or move and used by writeCentralDir, which
     * clears mNameBytes.
     */
    protected int mNameLength;

    protected byte[] mNameBytes;
    
    
    /**
     * Leaves the method at STORED with no encoder; call setMethod(99) to switch to AES.
     */
    public FilterWriter(OutputStream out) {
        super(out);
    }

    public FilterWriter(OutputStream out, Encoding enc, int method) {
        super(out);
        // 只支持 STORED(0) 与 AES(99)
        if (method != 0 && method != 99) {
            throw new IllegalArgumentException("only support AES and STORED");
        }
        // The null check runs after assignment, so a rejected call still throws before the object
        // is usable.
        mEncoder = enc;
        mCompressMethod = method;
        if (enc == null && method != 0)
            throw new IllegalArgumentException("enc == null and method != STORED");
    }

    /**
     * finish throws when no entry was added; out is closed and cleared all the same, so a
     * second close is a no-op.
     */
    public void close() throws IOException {
        // The null check makes a second close a no-op, since out is cleared in the finally block.
        if (out != null) {
            try {
                finish();
            } finally {
                out.close();
                out = null;
            }
        }
    }

    /**
     * write data to the current entry
     * @param b - 字节数组
     */
    public void write(byte[] b) throws IOException {
        if (b == null) {
            throw new IOException("input = null");
        }
        write(b, 0, b.length);
    }

    /**
     * write data to the current entry
     * @param b - 字节数组
     * @param off - 偏移量
     * @param len - 长度
     */
    public void write(byte[] b, int off, int len) throws IOException
    {
        // Data is only accepted between putNextEntry and closeEntry.
        if (mCurrentEntry == null) {
            throw new IOException("no ZipEntry active");
        }
        if (b == null) {
            throw new IOException("input = null");
        }
        if ((off + len) > b.length) {
            throw new IOException("offset + nbytes > input.length");
        }
        // STORED bytes go to out unchanged; any other method routes them through the encoder,
        // which must have been initialised by putNextEntry.
        if (mCurrentEntry.mCompressionMethod == 0) {
            out.write(b, off, len);
        } else {
            mEncoder.write(b, off, len);
        }
    }

    /* 关闭当前的Entry */
    public void closeEntry() throws IOException
    {
        checkClosed();
        if (mCurrentEntry == null)
            return;
        // For encoded entries the value returned by writeFooter seeds the record size that
        // writeCentralDir adds to; STORED entries start from 0.
        if (mCurrentEntry.getMethod() != 0) {
        	mCurOffset = mEncoder.writeFooter();
        } else {
            mCurOffset = 0;
        }
        writeCentralDir();
    }

    public void write(String path, byte[] data) throws IOException
    {
        write(new ZipEntryImpl(path), data, 0, data == null ? 0 : data.length);
    }

    public void write(String path, byte[] data, int off, int len) throws IOException
    {
        write(new ZipEntryImpl(path), data, off, len);
    }
    
    /**
     * Any open entry is closed first, so calling this twice in a row is allowed.
     */
    public void putNextEntry(ZipEntry entry) throws IOException
    {
        if (mCurrentEntry != null)
            closeEntry();
        ZipEntryImpl ze = (ZipEntryImpl) entry;
        // STORED entries cannot be sized after the fact, so the CRC and at least one size must be
        // known up front, and both sizes must agree when both are set.
        if (ze.getMethod() == 0
            || (mCompressMethod == 0 && ze.getMethod() == -1)) {// 如果该条目是STORED格式
            if (ze.mCrc == -1L) {
                throw new IOException("CRC mismatch");
            }
            if (ze.mSize == -1L && ze.mCompressedSize == -1L) {
                throw new IOException("Size mismatch");
            }
            if (ze.mSize != ze.mCompressedSize
            		&& ze.mCompressedSize != -1L
            		&& ze.mSize != -1L) {// 如果尺寸与存入尺寸不一致
                throw new IOException("Size mismatch");
            }
        }
        checkClosed();
        // 记录名字
        if (mEntries.contains(ze.mName)) {
            throw new IOException("Entry already exists: " + ze.mName);
        }
        mNameLength = utf8Count(ze.mName);// 计算名字长度
        // The local header stores the name length in 16 bits, so longer names cannot be written.
        if (mNameLength > 0xFFFF) {// 名字起码小于0XFFFF
            throw new IllegalArgumentException("Name too long: " + mNameLength + " UTF-8 bytes");
        }
        mCurrentEntry = ze;
        mEntries.add(mCurrentEntry.mName);// 增加当前记录
        
        // Entries with method -1 take the writer's default before the encoder is set up.
        if (mCurrentEntry.getMethod() == -1) {
        	mCurrentEntry.setMethod(mCompressMethod);
        }

        // The encoder is initialised before any header bytes so that writeHeader, after the name
        // and extra field, can emit its own data.
        if (mCurrentEntry.getMethod() != 0) {
        	mEncoder.init(mCurrentEntry);
        }
        
        // 标志位 (UTF-8 名字)
        int flags = mCurrentEntry.getFlags() | 0x800;
        mCurrentEntry.setFlags(flags);
        // 写入签名
        writeLong(out, 0x04034b50L);
        // 版本号
        writeShort(out, ZIP_LOCAL_HEADER_VERSION_NEEDED);
        // 标志位
        writeShort(out, flags);
        // 压缩方法
        writeShort(out, mCurrentEntry.getMethod());
        // 没有设置时间时设置为当前时间
        if (mCurrentEntry.getTime() == -1L) {
        	mCurrentEntry.setTime(System.currentTimeMillis());
        }
        //  写入时间
        // DOS 时间:      
        //   Bits 0 - 4   Day of Month (1 - 31)   
        //       5 - 8   Month (1 = January, 2 = February, etc.)
        //       9 -15   Year offset from 1980 (add 1980 to get actual year)    
        //       0 - 4   Second divided by 2      
        //       5 -10   Minute (0 - 59)          
        //      11 -15   Hour (0 - 23 on a 24-hour clock)
        writeShort(out, mCurrentEntry.mTime);
        writeShort(out, mCurrentEntry.mDate);

        // A missing STORED size is copied from the other one; the uncompressed size is then
        // written in both size fields.
        if (mCurrentEntry.getMethod() == 0) {
        	if (mCurrentEntry.mSize == -1L) {
        		mCurrentEntry.mSize = mCurrentEntry.mCompressedSize;
            } else if (mCurrentEntry.mCompressedSize == -1L) {
            	mCurrentEntry.mCompressedSize = mCurrentEntry.mSize;
            }
            writeLong(out, mCurrentEntry.mCrc);
            writeLong(out, mCurrentEntry.mSize);
            writeLong(out, mCurrentEntry.mSize);
        } else if (mCurrentEntry.getMethod() == 99) { // AES 
        	// 如果为AES格式，则 CRC 为0
        	writeLong(out, 0);
            writeLong(out, mCurrentEntry.mCompressedSize);
            writeLong(out, mCurrentEntry.mSize);
        } else {
        	// Methods other than STORED and AES get zero CRC and sizes in the local header.
        	writeLong(out, 0); // CRC
            writeLong(out, 0);// 压缩长度
            writeLong(out, 0);// 未压缩长度
        }

        // <LOCHDR> 名字长度
        writeShort(out, mNameLength);
        // extra 字段长度
        if (mCurrentEntry.mExtra != null) {
            writeShort(out, mCurrentEntry.mExtra.length);
        } else {
        	writeShort(out, 0);
        }
        mNameBytes = toUTF8Bytes(mCurrentEntry.mName, mNameLength);// 转换 名字
        out.write(mNameBytes);// 写入 名字
        if (mCurrentEntry.mExtra != null) {
            out.write(mCurrentEntry.mExtra);// 写入 EXTRA域
        }
        // Encoder header bytes come after the name and extra field and count as part of the entry
        // data.
        if (mCurrentEntry.mCompressionMethod != 0) {
        	mEncoder.writeHeader();// 写入头
        }
    }

    /**
     * 写入 字节
     * @param out - 需要写入的 输出流
     * @param v - 需要写入的 数字
     * @return - 需要写入的 数字
     * @throws IOException
     */
    private long writeLong(OutputStream out, long v) throws IOException {
        // Little-endian 32-bit write; only the low 4 bytes of v are kept, and v is returned so
        // callers can add it to a running total.
        out.write((int) ((v) & 0xff));
        out.write((int) ((v >> 8) & 0xff));
        out.write((int) ((v >> 16) & 0xff));
        out.write((int) ((v >> 24) & 0xff));
        return v;
    }
    /**
     * 写入 字节
     * @param out - 需要写入的 输出流
     * @param v - 需要写入的 数字
     * @return - 需要写入的 数字
     * @throws IOException
     */
    private int writeShort(OutputStream out, int v) throws IOException {
        // Little-endian 16-bit write keeping only the low 2 bytes; returns v for the same summing
        // use.
        out.write(((v) & 0xff));
        out.write(((v >> 8) & 0xff));
        return v;
    }
    
    /**
     * Gets the number (>= 0) of UTF-8 bytes in <code>value</code>.
     *
     * @param value non-<code>null;</code> input string
     * @return >= 0; the number of UTF-8 bytes required to represent 
     * this string
     */
    static int utf8Count(String value) {
        int total = 0;

        // Example: "aé" counts 1 byte for 'a' plus 2 for 'é' (U+00E9), giving 3.
        for (int i = value.length() - 1; i >= 0; i--) {
            char ch = value.charAt(i);
            if (ch < 0x80) {
                total++;
            } else if (ch < 0x800) {
                total += 2;
            } else {
                // Note: No need to check for a surrogate pair 
                // here, because each half takes 3 output bytes 
                // by itself, which is exactly what we want to 
                // count in that case.
                total += 3;
            }
        }

        return total;
    }
    
    /**
     * Converts the given string to a new array of UTF-8 bytes,
     * filled from the end.
     *
     * @param value non-<code>null;</code> string of interest
     * @param countUTF8 number of UTF-8 bytes, as given by utf8Count()
     * @return the UTF-8 bytes of <code>value</code>
     */
    static byte[] toUTF8Bytes(String value, int countUTF8) {
    	byte[] dst = new byte[countUTF8];
        
    	// at starts past the end and moves back one per byte written, so the low continuation byte
    	// of each char is stored before its lead byte.
    	int at = dst.length;
        
        for (int i = value.length() - 1; i >= 0; i--) {
        	char ch = value.charAt(i);
                
            if (ch < 0x80) {
            	at--;
            	dst[at] = (byte) ch;
            	continue;
            }
            if (ch < 0x800) {
            	// Example 'é' (0xE9): the low byte is 0x80 | 0x29 = 0xA9, then the lead byte is
            	// (0xE9 >> 6) | 0xC0 = 0xC3, giving C3 A9.
            	at--;
            	dst[at] = (byte) (0x80 | (ch & 0x3f));
            	at--;
            	dst[at] = (byte) ((ch >> 6) | 0xc0);
            	continue;
            } 
            	
        	// Note: No need to special-case surrogate pairs! 
        	// See comment in utf8Count().
        	at--;
        	dst[at] = (byte) (0x80 | (ch & 0x3f));
        	at--;
        	dst[at] = (byte) (0x80 | ((ch >> 6) & 0x3f));
        	at--;
        	// ch >> 12 is at most 0xF, so OR-ing 0xE0 yields a valid three-byte lead.
        	dst[at] = (byte) ((ch >> 12) | 0xe0);
        }

        return dst;
    }

    private void checkClosed() throws IOException {
        if (mDir == null) {
            throw new IOException("Stream is closed");
        }
    }
    
    /**
     * Fills in CRC and sizes before putNextEntry so its STORED checks pass; null data becomes an
     * empty STORED entry regardless of the writer method.
     */
    private void write(ZipEntry entry, byte[] data, int off, int len) throws IOException {
        if (mCurrentEntry != null) {
            closeEntry();
        }
        ZipEntryImpl ze = (ZipEntryImpl) entry;
        if (ze.mCompressionMethod == -1) {
        	ze.setMethod(mCompressMethod);
        }
        if (data == null) {
            entry.setCrc(0L);
            entry.setSize(0L);
            entry.setMethod(0);
            entry.setCompressedSize(0L);
        } else {
            // 当所要压缩的 尺寸 超过 byte的长度
            if (off + len > data.length) {
                throw new IOException("offset + nbytes > input.length");
            }
            // AES entries skip the CRC and record a compressed size 28 bytes larger than the plain
            // length, e.g. 100 bytes of data give 128.
            if (entry.getMethod() == 99) {
            	// 对于 AES 的存储格式，起始的CRC域为0
            	entry.setCrc(0L);
            	entry.setSize(len);
            	entry.setCompressedSize(len + 28);
            } else {
	            mCrc.reset();
	            mCrc.update(data, off, len);
	            entry.setCrc(mCrc.getValue());
	            entry.setSize(len);
	            entry.setCompressedSize(len);
            }
        }
        putNextEntry(entry);
        if (data != null) {
            write(data, off, len);// 写入数据
        }
		closeEntry();
    }
    
	@Override
	public void setComment(String comment) {
	}

	@Override
	public void setMethod(int method) {
		// Switching to AES builds a new encoder on out, so call setMethod before setLevel and
		// setPassword, which only reach the current encoder.
		if (mCompressMethod == method)
			return;
		if (method == 0) {
			mEncoder = null;
		} else if (method == 99) {
			mEncoder = new AESOutputStream(out);
		} else {
			// 不可能进入 DEFLATED方式
			throw new IllegalArgumentException("");
		}
		mCompressMethod = method;
	}

	@Override
	public void setLevel(int level) {
		// Ignored when no encoder exists, i.e. while the method is STORED.
		if (mEncoder != null)
			mEncoder.setLevel(level);
	}

	@Override
	public void setPassword(String password) {
		if (mEncoder != null)
			mEncoder.setPassword(password);
	}
	
	@Override
	public void write(String path, File file) throws IOException {
		if (mCurrentEntry != null) {
			closeEntry();
		}
		// Missing paths and directories are rejected; only regular files are written.
		if (file == null || !file.isFile()) {
			throw new IOException("InputStream = null");
		}
		ZipEntryImpl ze = new ZipEntryImpl(path);
		if (ze.mCompressionMethod == -1) {
			ze.setMethod(mCompressMethod);
		}
		RandomAccessFile is = new RandomAccessFile(file, "r");
		try {
		
		int len = (int) is.length();
		
		// Reads go through a buffer of at most 4096 bytes, so large files are streamed rather than
		// loaded.
		byte[] data = new byte[len <= 4096 ? len : 4096]; 
		
		if (mCompressMethod == 99) {
        	ze.setCrc(0L);
        	ze.setSize(len);
        	ze.setCompressedSize(len + 28);
        } else {
			// STORED needs the CRC before the header, so the file is read once to compute it and
			// then rewound for the data pass.
			mCrc.reset();
			
			int bytes;
			while ((bytes = is.read(data)) > 0) {
				mCrc.update(data, 0, bytes);
			}
			is.seek(0);
			
		    ze.setCrc(mCrc.getValue());
		    ze.setSize(len);
		    ze.setCompressedSize(len);
        }
        putNextEntry(ze);
        int bytes;
        while ((bytes = is.read(data)) > 0) {
			write(data, 0, bytes);
		}
		} finally {
        is.close();
		}
        // Only reached on success; if an exception escapes above, the entry stays open.
        closeEntry();
	}
    
	 /**
     * reader写入到 ZipWriter中
     * @param reader - 需要写入的reader
     * @param entry - 需要写入的entry
     */
    public boolean write(ZipReader reader, ZipEntry entry, byte[] buffer) throws IOException {
        if (mEntries.contains(entry.getName())) {
        	return false;// 如果已经存在则不操作
        }
        int method = entry.getMethod();// 得到当前的方法
        // Directories are re-created as empty STORED entries instead of being copied.
        if (entry.isDirectory()) {
        	write(entry, null, 0, 0);
        } else if (method == mCompressMethod && method == 0) {
        	move(reader, entry, buffer);
        } else if (method == mCompressMethod && method == 99
        		&& mEncoder.getPassword().equals(((FilterReader) reader).mPassword)) {
        	move(reader, entry, buffer);// 密码一样
        } else if (method == 0 || method == 99 || method == 8) {
    		InputStream is = reader.getInputStream(entry);
    		try {
    			int len = is.available();
    			// available() only sizes the buffer; the loop below reads until end of stream, and
    			// 4096 is used when it reports 0.
    			if (buffer == null || buffer.length == 0 || len > buffer.length) {
    				buffer = new byte[len > 0 ? len : 4096];
    			}
    			ByteArrayOutputStream bos = new ByteArrayOutputStream();
    			int rlen;
    			while ((rlen = is.read(buffer)) != -1) {
    				bos.write(buffer, 0, rlen);
    			}
    			write(entry.getName(), bos.toByteArray());
    		} finally {
    			is.close();
    		}
        } else {
        	throw new IOException("entry method mismatch");
        }
        return true;
    }
    
    private void writeCentralDir() throws IOException {
    	
    	// 本地头的固定长度
    	mCurOffset += 4 + 2 + 2 + 2 + 2 + 2 + 4 + 4 + 4 + 2 + 2;
        
        writeLong(mDir, 0x02014b50L);
        // <CENHDR> 版本
        writeShort(mDir, ZIP_LOCAL_HEADER_VERSION_NEEDED);
        // <LOCHDR> 版本
        writeShort(mDir, ZIP_LOCAL_HEADER_VERSION_NEEDED);
        // <CENHDR> | <LOCHDR> 标志
        writeShort(mDir, mCurrentEntry.mFlags);
        // <CENHDR> | <LOCHDR> 压缩方式
        writeShort(mDir, mCurrentEntry.getMethod());
        // <CENHDR> | <LOCHDR> DOS时间
        writeShort(mDir, mCurrentEntry.mTime);
        // <CENHDR> | <LOCHDR> DOS日期
        writeShort(mDir, mCurrentEntry.mDate);
        // <CENHDR> | <LOCHDR> CRC
        writeLong(mDir, mCurrentEntry.mCrc);
        // <CENHDR> | <LOCHDR> 压缩尺寸
        mCurOffset += writeLong(mDir, mCurrentEntry.mCompressedSize);
        // 				<LOCHDR> 解压尺寸
        writeLong(mDir, mCurrentEntry.mSize);
        // <CENHDR> 名字字节长度
        mCurOffset += writeShort(mDir, mNameLength);
        // <CENHDR> 拓展域长度
        if (mCurrentEntry.mExtra != null) {
        	mCurOffset += writeShort(mDir, mCurrentEntry.mExtra.length);
        } else {
        	writeShort(mDir, 0);
        }
        // <CENHDR> 注释长度 2 byte
        String comment = mCurrentEntry.getComment();
        byte[] commentBytes = comment == null ? null : comment.getBytes();
        writeShort(mDir, commentBytes == null ? 0 : commentBytes.length);
        writeShort(mDir, 0);// <CENHDR> 磁盘开始
        writeShort(mDir, 0);// <CENHDR> 内部属性
        writeLong(mDir, 0L);// <CENHDR> 外部属性
        // mOffset still holds this entry's local-header position here; it only advances below.
        writeLong(mDir, mOffset);// <CENHDR> 本地头偏移
        
        mDir.write(mNameBytes);
        mNameBytes = null;
        if (mCurrentEntry.mExtra != null) {
            mDir.write(mCurrentEntry.mExtra);
        }
        // Moves the offset to where the next local header will start.
        mOffset += mCurOffset;
        if (commentBytes != null) {
            mDir.write(commentBytes);
        }
        
        mCurOffset = 0;
        // Clearing the entry and CRC leaves the writer ready for the next putNextEntry or move.
        mCurrentEntry = null;
        mCrc.reset();
    }
    
    /**
     * reader写入到 ZipWriter中
     * @param reader - 需要写入的reader
     * @param entry - 需要写入的entry
     */
    public boolean move(ZipReader reader, ZipEntry entry, byte[] buffer) throws IOException {
        if (reader == null || entry == null) {
        	throw new IllegalArgumentException();
        }
        if (mCurrentEntry != null) {
            closeEntry();
        }
        if (mEntries.contains(entry.getName())) {
        	return false;// 如果已经存在则不操作
        }
        ZipEntryImpl entryImpl = (ZipEntryImpl) entry;
    	mEntries.add(entryImpl.mName);
    	// 缓存
    	if (buffer == null) {
    		buffer = new byte[4096];
    	}
        // Length of the whole local record in the source archive: 30-byte fixed header, name,
        // extra and compressed data, all copied verbatim.
        int len = (int) (entryImpl.mNameLen + 30 + entryImpl.mCompressedSize);
        if (entryImpl.mExtra != null) {
        	len += entryImpl.mExtra.length;	
        }
        RandomAccessFile raf = ((FilterReader) reader).getRandomAccessFile();
        
        // The source file is shared with the reader, so seek and read are done under its lock.
        synchronized (raf) {
	        raf.seek(entryImpl.mLocalHeaderRelOffset);// 回到头部
	        while (len > 0) {
	        	int rlen = raf.read(buffer, 0, len < buffer.length ? len : buffer.length);
	        	if (rlen == -1) {
	        		throw new IOException("Unexpected end of entry data");
	        	}
	        	out.write(buffer, 0, rlen);
	        	len -= rlen;
	        }
        }
        
        mCurrentEntry = entryImpl;
        
        // The name bytes are rebuilt for the central directory, since the copied local header was
        // not parsed here.
        mNameLength = utf8Count(mCurrentEntry.mName);
        
        mNameBytes = toUTF8Bytes(mCurrentEntry.mName, mNameLength);
        
        writeCentralDir();
        return true;
    }
    
    private void finish() throws IOException {
        if (out == null) {
            throw new IOException("Stream is closed");
        }
        // A second finish does nothing once mDir has been released.
        if (mDir == null) {
            return;
        }
        // An archive with no entries throws here, before any end record is written.
        if (mEntries.size() == 0) {
            throw new IOException("No entries");
        }
        if (mCurrentEntry != null) {
            closeEntry();// 关闭当前Entry
        }

    	// Measured before the end record is appended, so it covers only the central-directory
    	// records.
    	int cdirSize = mDir.size();
    	writeLong(mDir, 0x06054b50L);
    	// 末端使用的当前盘数字 2
	    writeShort(mDir, 0);															
		// 开始的磁盘
	    writeShort(mDir, 0); 
	    
		// 在此磁盘的ZIP目录条目总数
	    writeShort(mDir, mEntries.size());
	    
		// 目录的条目总数
	    writeShort(mDir, mEntries.size());
	    
	    // 中心目录长度
	    writeLong(mDir, cdirSize);
	    
	    // 中央目录入口的相对偏移
	    writeLong(mDir, mOffset);
		
		out.write(mDir.toByteArray());
		// Total archive length: local records, central directory, the end record without its
		// comment-length field, then 2 + 18 trailer bytes.
		long size = mOffset + mDir.size() + COMMENT_SIZE + 2;// 找到数据尾部
    	mDir = null;
    	
    	
    	// 尾部: 长度(2) + "EREB"(4) + 0(2) + 总长度(4) + CRC(4) + CRC(4)
    	ByteArrayOutputStream entendedData = new ByteArrayOutputStream(20);
        // Requires out to be a CrcFileOutputStream; any other stream throws ClassCastException
        // here.
        long crc = ((CrcFileOutputStream) out).getCrc();
        // These 2 bytes form the end record's comment-length field, so the 18 bytes after it are
        // read as the archive comment.
        writeShort(entendedData, COMMENT_SIZE);
        entendedData.write("EREB".getBytes());
        writeShort(entendedData, 0x0000);
        writeLong(entendedData, size);
        writeLong(entendedData, crc);
        writeLong(entendedData, crc);
        
        entendedData.writeTo(out);
    }
}
