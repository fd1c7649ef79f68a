/*
 * Holds one zip entry's header fields. It is either built from a name for writing, or parsed from
 * a central directory record read off a stream, or from a local header already in a byte array.
 * Both parsers fill the same fields; getTime and setTime convert between the packed DOS time/date
 * words and milliseconds. Sizes and CRC are kept as unsigned 32-bit values in longs.
 */
package com.elnovex.util.zip.impl;

import com.elnovex.util.zip.ZipEntry;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * A zip entry: built by name for writing, or read from a central directory record or a local
 * header. Time and date are kept in the DOS form the headers carry.
 */
public class ZipEntryImpl implements ZipEntry {
    String mName;
    String mComment;
    /**
     * Together with the fields below, -1 means "not set yet", so a writer can tell which values it
     * still has to fill in before a header is written.
     */
    long mCrc = -1L;
    long mCompressedSize = -1L;
    long mSize = -1L;
    int mCompressionMethod = -1;
    int mTime = -1;
    int mDate = -1;
    int mFlags;
    byte[] mExtra;
    /**
     * Byte length of the name as stored in the header, which can differ from mName.length() for
     * non-ASCII UTF-8 names.
     */
    int mNameLen;
    /**
     * Offset of this entry's local header from the start of the file; both constructors fill it
     * in.
     */
    long mLocalHeaderRelOffset;

    public ZipEntryImpl(String name) {
        if (name == null) {
            throw new NullPointerException();
        }
        mName = name;
    }

    /** Reads one central directory record. */
    ZipEntryImpl(LittleEndianReader ler, InputStream in) throws IOException {
        // The record must start with the central directory signature; without this check, a
        // misplaced stream would be parsed as garbage fields.
        if (ler.readIntLE(in) != 0x02014b50L) {
            throw new IOException("Central Directory Entry not found");
        }
        ler.readShortLE(in); // version made by
        ler.readShortLE(in); // version needed
        mFlags = ler.readShortLE(in);
        mCompressionMethod = ler.readShortLE(in);
        mTime = ler.readShortLE(in);
        mDate = ler.readShortLE(in);
        mCrc = ler.readIntLE(in);
        mCompressedSize = ler.readIntLE(in);
        mSize = ler.readIntLE(in);
        mNameLen = ler.readShortLE(in);
        int extraLen = ler.readShortLE(in);
        int commentLen = ler.readShortLE(in);
        ler.readShortLE(in); // disk number start
        ler.readShortLE(in); // internal attributes
        ler.readIntLE(in); // external attributes
        mLocalHeaderRelOffset = ler.readIntLE(in);
        // The name, extra and comment follow the 46-byte fixed part in this order, so they must be
        // read after all fixed fields and in this sequence, because the stream cannot be rewound.
        mName = new String(readFully(in, mNameLen), StandardCharsets.UTF_8);
        if (extraLen > 0) {
            mExtra = readFully(in, extraLen);
        }
        if (commentLen > 0) {
            mComment = new String(readFully(in, commentLen), StandardCharsets.UTF_8);
        }
    }

    /** Reads the local header that starts buf; offset is its place in the file. */
    ZipEntryImpl(byte[] buf, int offset) throws IOException {
        // The fields are read at fixed offsets of the 30-byte local header; the 4-byte signature
        // at offset 0 and the version at 4 are skipped.
        mFlags = toShort(buf, 6);
        mCompressionMethod = toShort(buf, 8);
        mTime = toShort(buf, 10);
        mDate = toShort(buf, 12);
        mCrc = toInt(buf, 14);
        mCompressedSize = toInt(buf, 18);
        mSize = toInt(buf, 22);
        mNameLen = toShort(buf, 26);
        int extraLen = toShort(buf, 28);
        // The name and extra field must lie inside buf. For example, a 10-byte name with an 8-byte
        // extra needs buf.length of at least 48.
        if (30 + mNameLen + extraLen > buf.length) {
            throw new IOException("local header too long");
        }
        mName = new String(buf, 30, mNameLen, StandardCharsets.UTF_8);
        if (extraLen > 0) {
            mExtra = new byte[extraLen];
            System.arraycopy(buf, 30 + mNameLen, mExtra, 0, extraLen);
        }
        mLocalHeaderRelOffset = offset;
    }

    /**
     * read may return fewer bytes than asked, so the loop keeps reading until len bytes arrive,
     * and throws EOFException if the stream ends first.
     */
    private static byte[] readFully(InputStream in, int len) throws IOException {
        byte[] b = new byte[len];
        int n = 0;
        while (n < len) {
            int r = in.read(b, n, len - n);
            if (r < 0) {
                throw new EOFException();
            }
            n += r;
        }
        return b;
    }

    /**
     * Little-endian unsigned 16 bits: the bytes 0x34, 0x12 give 0x1234. Masking with 0xff stops
     * sign extension of negative bytes.
     */
    static int toShort(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
    }

    static long toInt(byte[] b, int off) {
        // The cast to long keeps the high half from turning the int negative: the bytes ff ff ff
        // ff give 4294967295, not -1.
        return (toShort(b, off) | (long) toShort(b, off + 2) << 16);
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public boolean isDirectory() {
        // A name ending in "/" marks a directory entry.
        return mName.endsWith("/");
    }

    @Override
    public int getMethod() {
        return mCompressionMethod;
    }

    @Override
    public void setMethod(int method) {
        mCompressionMethod = method;
    }

    @Override
    public long getSize() {
        return mSize;
    }

    @Override
    public void setSize(long size) {
        mSize = size;
    }

    @Override
    public void setCompressedSize(long size) {
        mCompressedSize = size;
    }

    @Override
    public void setCrc(long crc) {
        mCrc = crc;
    }

    public String getComment() {
        return mComment;
    }

    public int getFlags() {
        return mFlags;
    }

    public void setFlags(int flags) {
        mFlags = flags;
    }

    public byte[] getExtra() {
        return mExtra;
    }

    public void setExtra(byte[] extra) {
        mExtra = extra;
    }

    public long getTime() {
        if (mTime == -1) {
            return -1L;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        // Decodes the DOS fields in the default time zone. The date holds years since 1980 in bits
        // 9-15, the month in bits 5-8 (minus 1 for Calendar) and the day in bits 0-4. The time
        // holds the hour in bits 11-15, the minute in bits 5-10 and seconds/2 in bits 0-4, so a
        // time of 0x6000 gives 12:00:00.
        c.set(1980 + ((mDate >> 9) & 0x7f), ((mDate >> 5) & 0xf) - 1, mDate & 0x1f,
                (mTime >> 11) & 0x1f, (mTime >> 5) & 0x3f, (mTime & 0x1f) << 1);
        return c.getTimeInMillis();
    }

    public void setTime(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Seconds are halved, so an odd second is rounded down; years before 1980 are clamped to
        // 0.
        mTime = c.get(Calendar.HOUR_OF_DAY) << 11 | c.get(Calendar.MINUTE) << 5 | c.get(Calendar.SECOND) >> 1;
        mDate = Math.max(0, c.get(Calendar.YEAR) - 1980) << 9 | (c.get(Calendar.MONTH) + 1) << 5
                | c.get(Calendar.DAY_OF_MONTH);
    }

    /** Little-endian fields of the zip headers. */
    static class LittleEndianReader {
        int readShortLE(InputStream in) throws IOException {
            int b0 = in.read();
            int b1 = in.read();
            // read returns -1 at end of stream, whose sign bit makes the OR negative if either
            // byte is missing.
            if ((b0 | b1) < 0) {
                throw new EOFException();
            }
            return b0 | b1 << 8;
        }

        long readIntLE(InputStream in) throws IOException {
            // The low half is read first, and the long cast keeps values at or above 0x80000000
            // positive.
            return readShortLE(in) | (long) readShortLE(in) << 16;
        }
    }
}
