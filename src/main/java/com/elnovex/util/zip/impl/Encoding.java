package com.elnovex.util.zip.impl;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encoder of a FilterWriter's non-STORED entries: init(entry) before the local header is written,
 * writeHeader() after it, the data through write(), then writeFooter().
 */
public abstract class Encoding extends FilterOutputStream {

    public Encoding(OutputStream out) {
        super(out);
    }

    public abstract void setPassword(String password);

    abstract String getPassword();

    public abstract void init(Object entry) throws IOException;

    public abstract void writeHeader() throws IOException;

    /** Returns the bytes to add to the entry's offset beyond its preset compressed size. */
    public abstract int writeFooter() throws IOException;

    public void setLevel(int level) {
    }
}
