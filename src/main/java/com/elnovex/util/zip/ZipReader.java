package com.elnovex.util.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * Reads the entries of a zip, stored, deflated or AES encrypted.
 */
public interface ZipReader {
    void close() throws IOException;

    byte[] read(String name) throws IOException;

    Enumeration<? extends ZipEntry> entries();

    ZipEntry getEntry(String entryName);

    InputStream getInputStream(ZipEntry entry) throws IOException;

    String getName();

    int size();

    void setPassword(String password);

    boolean isEncrypt();
}
