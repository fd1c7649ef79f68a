// Build step: makes a few package-private classes of a relocated BouncyCastle copy public, with
// their package-private constructors and methods, as the copies this app was built with had them
// (its own org2/org3 cms.tellafen classes call them from another package).
// Usage: java MakePublic.java <jar> <class entry>[,<class entry>...]
// Only access flags change; every other byte stays where it is.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

public class MakePublic {
    public static void main(String[] args) throws IOException {
        Path jar = Paths.get(args[0]);
        Path out = Paths.get(args[0] + ".tmp");
        Set<String> entries = new HashSet<>(Arrays.asList(args[1].split(",")));
        int patched = 0;
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar));
             ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (entries.contains(e.getName())) {
                    publish(data);
                    patched++;
                }
                zout.putNextEntry(new ZipEntry(e.getName()));
                zout.write(data);
                zout.closeEntry();
            }
        }
        if (patched != entries.size()) throw new IOException(args[1] + ": not all found in " + jar);
        Files.move(out, jar, StandardCopyOption.REPLACE_EXISTING);
    }

    static int pos;
    static Map<Integer, String> utf8 = new HashMap<>();

    static int u2(byte[] b) { pos += 2; return ((b[pos - 2] & 0xff) << 8) | (b[pos - 1] & 0xff); }

    static void makePublic(byte[] b) {  // the u2 access flags at pos; private/protected ones stay
        int flags = ((b[pos] & 0xff) << 8) | (b[pos + 1] & 0xff);
        if ((flags & 0x0007) == 0) b[pos + 1] |= 0x01;
    }

    static void publish(byte[] b) throws IOException {
        pos = 8;
        utf8.clear();
        int count = u2(b);
        for (int i = 1; i < count; i++) {
            int tag = b[pos++] & 0xff;
            switch (tag) {
                case 1: { int len = u2(b); utf8.put(i, new String(b, pos, len, "UTF-8")); pos += len; break; }
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: pos += 4; break;
                case 5: case 6: pos += 8; i++; break;
                case 7: case 8: case 16: case 19: case 20: pos += 2; break;
                case 15: pos += 3; break;
                default: throw new IOException("constant tag " + tag);
            }
        }
        makePublic(b);                   // the class
        pos += 6;                        // access, this, super
        int interfaces = u2(b);
        pos += 2 * interfaces;
        for (int kind = 0; kind < 2; kind++) {   // fields, then methods
            int n = u2(b);
            for (int i = 0; i < n; i++) {
                int name = ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
                if (kind == 1 && !utf8.get(name).equals("<clinit>")) makePublic(b);
                pos += 6;
                int attrs = u2(b);
                for (int a = 0; a < attrs; a++) {
                    pos += 2;
                    pos += ((b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff)) + 4;
                }
            }
        }
    }
}
