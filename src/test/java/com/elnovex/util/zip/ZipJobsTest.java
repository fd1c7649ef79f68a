/*
 * Writes zip files with FilterWriter over a CrcFileOutputStream and reads them back both with the
 * JDK's ZipFile and with FilterReader. The first test also cuts a stored archive short and reopens
 * it in a recovery mode. The second turns on encryption, checks that the plain bytes are absent
 * from the file, and checks that reading works only with the matching password. The third writes
 * an eoxml file and reads its generated document.xml; each writer is closed before a reader opens
 * the file.
 */
package com.elnovex.util.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elnovex.util.eoxml.impl.EoxmlWriterImpl;
import com.elnovex.util.zip.impl.CrcFileOutputStream;
import com.elnovex.util.zip.impl.FilterReader;
import com.elnovex.util.zip.impl.FilterWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipFile;

/** Zips written stored and AES-encrypted, read back, a truncated one recovered; an eoxml file. */
@RunWith(RobolectricTestRunner.class)
public class ZipJobsTest {
    private static final byte[] TEXT = "handwriting and seals".getBytes(StandardCharsets.UTF_8);

    @Test
    public void storedZipIsAZipAndRecoversTruncated() throws Exception {
        File file = File.createTempFile("stored", ".zip");
        FilterWriter writer = new FilterWriter(new CrcFileOutputStream(file));
        writer.write("a.txt", TEXT);
        writer.write("b/c.bin", new byte[300]);
        // Closing finishes the archive; ZipFile below can list entries only from a complete file.
        writer.close();

        try (ZipFile zip = new ZipFile(file)) {
            assertEquals(2, zip.size());
            assertArrayEquals(TEXT, zip.getInputStream(zip.getEntry("a.txt")).readAllBytes());
        }
        FilterReader reader = new FilterReader(file);
        assertArrayEquals(TEXT, reader.read("a.txt"));
        assertEquals(300, reader.read("b/c.bin").length);
        assertTrue(!reader.isEncrypt());
        reader.close();

        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // 193 bytes survive: a 30-byte local header, the 5-byte name a.txt and the 21 text
            // bytes, then another 30-byte header, the 7-byte name b/c.bin and 100 of its 300 data
            // bytes; the sum holds only if entries are stored with bare headers and nothing
            // between them.
            raf.setLength(30 + 5 + TEXT.length + 30 + 7 + 100);
        }
        // The central directory was cut away, so this mode finds entries without it; the second
        // entry comes back with only the 100 surviving bytes.
        FilterReader recovered = new FilterReader(file, FilterReader.OPEN_READ);
        assertArrayEquals(TEXT, recovered.read("a.txt"));
        assertEquals(100, recovered.read("b/c.bin").length);
    }

    @Test
    public void aesZipNeedsItsPassword() throws Exception {
        File file = File.createTempFile("aes", ".zip");
        FilterWriter writer = new FilterWriter(new CrcFileOutputStream(file));
        // Method 99 is the zip method code used for AES-encrypted entries.
        writer.setMethod(99);
        writer.setPassword("secret");
        // Passing a copy keeps TEXT unchanged whatever the writer does to the array it is given.
        writer.write("a.txt", TEXT.clone());
        writer.close();
        byte[] all = java.nio.file.Files.readAllBytes(file.toPath());
        // The plain text must not occur anywhere in the file's bytes.
        assertTrue(indexOf(all, TEXT) < 0);

        FilterReader reader = new FilterReader(file);
        // isEncrypt already answers before any password is set.
        assertTrue(reader.isEncrypt());
        reader.setPassword("secret");
        assertArrayEquals(TEXT, reader.read("a.txt"));
        reader.close();
        FilterReader wrong = new FilterReader(file);
        wrong.setPassword("guess");
        try {
            wrong.read("a.txt");
            throw new AssertionError("read with a wrong password");
        } catch (java.io.IOException expected) {
            // A wrong password surfaces when the entry is read, as an IOException with exactly
            // this message.
            assertEquals("password is error", expected.getMessage());
        }
    }

    @Test
    public void eoxmlHoldsTheDocumentProperties() throws Exception {
        File file = File.createTempFile("doc", ".eoxml");
        // The second argument ends up in the namespace of the properties element, as the
        // document.xml check shows.
        EoxmlWriterImpl writer = new EoxmlWriterImpl(file, "ink");
        writer.setTitle("Signature");
        writer.setAuthor("Li & Co");
        writer.write("page1", TEXT);
        writer.close();
        FilterReader reader = new FilterReader(file);
        assertArrayEquals(TEXT, reader.read("page1"));
        String xml = new String(reader.read("document.xml"), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<DocumentProperties xmlns=\"http://ink/DocumentInfo/1.0\">"));
        // The ampersand in the author must appear escaped as &amp; in the XML.
        assertTrue(xml, xml.contains("<Title>Signature</Title>") && xml.contains("<Author>Li &amp; Co</Author>"));
    }

    /**
     * Linear search that compares a copied slice at each start from 0 to all.length - part.length;
     * returns -1 when part never occurs or is longer than all.
     */
    private static int indexOf(byte[] all, byte[] part) {
        for (int i = 0; i + part.length <= all.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(all, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }
}
