package com.elnovex.util.zip;

/**
 * One entry of a zip written by a ZipWriter or listed by a ZipReader. Sizes, CRC and method are -1
 * until set.
 */
public interface ZipEntry {
    String getName();

    boolean isDirectory();

    int getMethod();

    void setMethod(int method);

    long getSize();

    void setSize(long size);

    void setCompressedSize(long size);

    void setCrc(long crc);
}
