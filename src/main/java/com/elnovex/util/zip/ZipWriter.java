/*
 * Interface for writing a zip archive. Method, level, password and comment say how entries are
 * written; write adds a whole entry from bytes or from a file, and putNextEntry and closeEntry
 * bracket a single entry.
 */
package com.elnovex.util.zip;

import java.io.File;
import java.io.IOException;

/**
 * Writes a zip, stored or AES encrypted (method 99).
 */
public interface ZipWriter {
    void setComment(String comment);

    void setMethod(int method);

    void setLevel(int level);

    void setPassword(String password);

    void write(String path, byte[] data) throws IOException;

    void write(String path, File file) throws IOException;

    void putNextEntry(ZipEntry entry) throws IOException;

    void closeEntry() throws IOException;

    void close() throws IOException;
}
