/*
 * Holds one certificate's binary DER bytes and converts between them and PEM text. The string,
 * byte and stream setters all end by filling the cert field: stream input is read fully and passed
 * to the byte setter, and text input has its surrounding line breaks and its BEGIN/END marker
 * lines stripped before Base64 decoding. The getters encode cert back to Base64, either with line
 * breaks removed or wrapped in marker lines whose labels come from getBegin and getEnd, which
 * subclasses supply.
 */
package com.tellafen.pki;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import org3.bouncycastle.util.encoders.Base64;

/**
 * 基本证书对象，实现基本证书进行格式转换的方法
 *
 */
public abstract class AbstractCertBase implements CertBase {

    /**
     * The decoded DER bytes. This is null until a setter stores a value, and getPEM and getDER
     * both check for that. When the input is already DER, set(byte[]) stores the caller's array
     * itself.
     */
    byte[] cert = null;

    /**
     * 构造一个空证书对象
     */
    public AbstractCertBase() {

    }

    public AbstractCertBase(String c) throws CertCodingException {
        set(c);
    }


    public AbstractCertBase(byte[] c) throws CertCodingException {
        set(c);
    }


    public AbstractCertBase(InputStream in) throws CertCodingException {
        set(in);
    }

    /**
     * 去除在pem编码开头和结束时存在的“\r\n”
     */
    private String trimBeginAndEndLines(String c) {
        // Only CR and LF are stripped; spaces or tabs at either end remain. For example,
        // "\r\nMIIB\r\n" becomes "MIIB".
        while (c.startsWith("\n") || c.startsWith("\r")) {
            c = c.substring(1);
        }

        while (c.endsWith("\n") || c.endsWith("\r")) {
            c = c.substring(0, c.length() - 1);
        }


        return c;
    }

    /**
     * 去掉pem编码中的开始和结束行(-----BEGIN CERTIFICATE-----和-----END CERTIFICATE-----)
     *
     * @param c pem字符串
     * @return 去掉开始和结束行的pem字符串
     */
    private String trimBeginAndEnd(String c) {
        StringBuffer sb = new StringBuffer(c);
        String begin = getBegin();
        String end = getEnd();


        // The dashes are removed separately from the label, so markers with any number of dashes
        // are accepted as long as the label text equals getBegin() exactly.
        while (sb.length() > 0 && sb.charAt(0) == '-') {
            sb.deleteCharAt(0);
        }

        // If the label differs, nothing is removed here, and the label text is left in the string
        // that Base64 decoding receives.
        if (sb.length() >= begin.length() && sb.substring(0, begin.length()).equals(begin)) {
            sb.delete(0, begin.length());
        }

        while (sb.length() > 0 && sb.charAt(0) == '-') {
            sb.deleteCharAt(0);
        }

        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '-') {
            sb.deleteCharAt(sb.length() - 1);
        }

        if (sb.length() >= end.length() && sb.substring(sb.length() - end.length()).equals(end)) {
            sb.delete(sb.length() - end.length(), sb.length());
        }

        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '-') {
            sb.deleteCharAt(sb.length() - 1);
        }

        c = sb.toString();
        // Once the marker lines are gone, the line breaks that separated them from the body sit at
        // the ends of the string, so they are stripped again.
        c = trimBeginAndEndLines(c);


        return c;
    }

    /**
     * 删除pem中的"\n"和"\r"
     */
    private String trimLines(String c) {
        // With returnDelims false, the CR and LF characters are dropped, and joining the tokens
        // gives the body on a single line.
        StringTokenizer st = new StringTokenizer(c, "\n\r", false);
        StringBuffer s = new StringBuffer();

        while (st.hasMoreTokens()) {
            s.append(st.nextToken());
        }

        return s.toString();
    }

    /**
     * 去掉pemstring中所有在pem开头/尾中存在的废字符
     */
    private String trim(String c) {
        // Line breaks are removed first so that the marker's leading dashes are at index 0, where
        // trimBeginAndEnd looks for them.
        String t = trimBeginAndEndLines(c);
        return trimBeginAndEnd(t);
    }

    /**
     * 去掉pem byte数组中所有在pem开头/尾中存在的废字符
     */
    private byte[] trim(byte[] c) {
        // Both the conversion to String and the conversion back to bytes use the platform default
        // charset.
        String cstring = new String(c);
        return trim(cstring).getBytes();
    }

    @Override
    public void set(String c) throws CertCodingException {
        // Line breaks inside the body are left for Base64.decode to handle. Nothing checks that
        // the decoded bytes are a certificate.
        cert = Base64.decode(trim(c));
    }

    @Override
    public void set(byte[] c) throws CertCodingException {
        // Null or empty input returns without error and leaves any earlier cert unchanged.
        if (c == null || c.length == 0) {
            return;
        }


        // A first byte of 0x30, the DER SEQUENCE tag, is taken as binary DER and kept as given.
        // Any other first byte is treated as PEM text.
        if (c[0] == 0x30) {
            cert = c;
        } else {
            byte[] bs = trim(c);

            ByteArrayInputStream bis = new ByteArrayInputStream(bs);


            try {


                cert = Base64.decode(bs);

                bis.close();

            } catch (IOException ex) {
                // Only the message of the IOException is kept; the original exception is not
                // attached as a cause.
                throw new CertCodingException(ex.getMessage());
            }
        }
    }

    @Override
    public void set(InputStream in) throws CertCodingException {
        byte[] c;


        try {


            // The stream is read to its end, and the stream is always closed here.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read() returns -1 at end of stream, so the loop blocks until the whole input has
            // arrived.
            while ((n = in.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            c = bos.toByteArray();

            in.close();

        } catch (IOException ex) {
            throw new CertCodingException(ex.getMessage());
        }


        set(c);

    }


    @Override
    public String getPEM() {
        // With no certificate set, this returns an empty string rather than null, so
        // getPEMWithBeginAndEnd still produces the two marker lines.
        if (cert == null) {
            return "";
        }

        return new String(Base64.encode(cert));
    }

    @Override
    public String getPEMWithoutLines() {
        return trimLines(getPEM());
    }

    @Override
    public String getPEMWithBeginAndEnd() {
        // The markers are joined to the body with CRLF, which trimBeginAndEndLines strips again
        // when the result is passed back to set(String).
        String begin = "-----" + getBegin() + "-----\r\n";
        String end = "\r\n-----" + getEnd() + "-----";

        return begin + getPEM() + end;
    }

    /* (non-Javadoc)
     * @see com.tellafen.pki.CertBase#getDER()
     */
    @Override
    public byte[] getDER() {
        // The internal array itself is returned, so changes made by the caller alter this object's
        // certificate.
        if (cert == null) {
            return null;
        }

        return cert;
    }

    /**
     * 获得pem伴随的begin行，等价于pem头(-----BEGIN X-----)中的X标识
     */
    protected abstract String getBegin();

    /**
     * 获得pem伴随的end行，等价于pem尾(-----END X-----)中的X标识
     */
    protected abstract String getEnd();
}
