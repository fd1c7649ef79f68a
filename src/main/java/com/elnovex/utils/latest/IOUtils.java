/*
 * File helpers: copy writes an input stream into a file, and closeQuietly closes a stream while
 * ignoring a null stream and any IOException from close.
 */
package com.elnovex.utils.latest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class IOUtils {
    /** Copies all of src into the file dst, replacing it. */
    public static void copy(File dst, InputStream src) throws IOException {
        try (FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            // Copies until read reports end of stream (-1); the caller still owns src and must
            // close it.
            while ((n = src.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    public static void closeQuietly(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            // nothing to do
        }
    }

    private IOUtils() {
    }
}
