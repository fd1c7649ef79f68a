// Build step: gives a relocated BouncyCastle copy its own JCA provider name ("BC2", "BC3"), as the
// copies this app was built with had, so that both can be registered beside each other.
// Usage: java ProviderName.java <jar> <provider class entry> <name>
// It rewrites the constant "BC" in the provider class's constant pool (the name its constructor
// registers and PROVIDER_NAME holds); the class file refers to constants by index, so nothing
// else moves.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

public class ProviderName {
    public static void main(String[] args) throws IOException {
        Path jar = Paths.get(args[0]);
        Path out = Paths.get(args[0] + ".tmp");
        int patched = 0;
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar));
             ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (e.getName().equals(args[1])) {
                    data = rename(data, args[2]);
                    patched++;
                }
                zout.putNextEntry(new ZipEntry(e.getName()));
                zout.write(data);
                zout.closeEntry();
            }
        }
        if (patched != 1) throw new IOException(args[1] + " not found in " + jar);
        Files.move(out, jar, StandardCopyOption.REPLACE_EXISTING);
    }

    static byte[] rename(byte[] cls, String name) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(cls));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeInt(in.readInt());          // magic
        out.writeInt(in.readInt());          // minor, major
        int count = in.readUnsignedShort();
        out.writeShort(count);
        int found = 0;
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1: {
                    String s = in.readUTF();
                    if (s.equals("BC") || s.equals(name)) { s = name; found++; }  // a rebuild may patch it again
                    out.writeUTF(s);
                    break;
                }
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
                    out.writeInt(in.readInt()); break;
                case 5: case 6:
                    out.writeLong(in.readLong()); i++; break;
                case 7: case 8: case 16: case 19: case 20:
                    out.writeShort(in.readUnsignedShort()); break;
                case 15:
                    out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); break;
                default:
                    throw new IOException("constant tag " + tag);
            }
        }
        if (found != 1) throw new IOException("expected one \"BC\" constant, found " + found);
        in.transferTo(out);
        return buf.toByteArray();
    }
}
