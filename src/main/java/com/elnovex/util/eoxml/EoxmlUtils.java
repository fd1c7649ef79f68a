package com.elnovex.util.eoxml;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Dates, name spaces and the XML of eoxml documents.
 */
public final class EoxmlUtils {

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    public static String toString(Date date) {
        return format().format(date);
    }

    /** Null when s is no date of toString's form. */
    public static Date toDate(String s) {
        try {
            return format().parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getNameSpace(String appName, String name, String version) {
        return "http://" + appName + "/" + name + "/" + version;
    }

    /**
     * An XML document with the root element; the value under the root's own name is its name space,
     * every other pair becomes a child element.
     */
    public static byte[] toXml(String root, Map<String, String> values) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<").append(root);
        String ns = values.get(root);
        if (ns != null) {
            sb.append(" xmlns=\"").append(escape(ns)).append('"');
        }
        sb.append(">\n");
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (!e.getKey().equals(root)) {
                sb.append("  <").append(e.getKey()).append('>').append(escape(e.getValue()))
                        .append("</").append(e.getKey()).append(">\n");
            }
        }
        sb.append("</").append(root).append(">\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private EoxmlUtils() {
    }
}
