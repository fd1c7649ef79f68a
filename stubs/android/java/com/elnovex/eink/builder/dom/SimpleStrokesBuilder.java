/*
 * Stands in for the e-ink engine's stroke file builder: a file of the canvas rectangle and each
 * stroke's colour, width and points (x, y, pressure), big-endian.
 */
package com.elnovex.eink.builder.dom;

import android.graphics.RectF;

import com.elnovex.epen.StrokesRenderer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SimpleStrokesBuilder {
    private static final int MAGIC = 0x53544b31; // "STK1"

    public StrokesRenderer[] load(String filename, RectF canvasRect) throws IOException {
        try (InputStream in = new FileInputStream(filename)) {
            return read(new DataInputStream(in), canvasRect);
        }
    }

    /** Null if the bytes are no stroke file. */
    public StrokesRenderer[] load(byte[] data, RectF canvasRect) {
        try {
            return read(new DataInputStream(new ByteArrayInputStream(data)), canvasRect);
        } catch (IOException e) {
            return null;
        }
    }

    public void save(String filename, RectF canvasRect, StrokesRenderer[] strokes) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(filename))) {
            out.writeInt(MAGIC);
            out.writeFloat(canvasRect.left);
            out.writeFloat(canvasRect.top);
            out.writeFloat(canvasRect.right);
            out.writeFloat(canvasRect.bottom);
            out.writeInt(strokes.length);
            for (StrokesRenderer r : strokes) {
                float[] p = r.getPoints();
                out.writeInt(r.getColor());
                out.writeFloat(r.getWidth());
                out.writeInt(p.length);
                for (float f : p) {
                    out.writeFloat(f);
                }
            }
        }
    }

    private static StrokesRenderer[] read(DataInputStream in, RectF canvasRect) throws IOException {
        if (in.readInt() != MAGIC) {
            throw new IOException("not a stroke file");
        }
        canvasRect.set(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
        StrokesRenderer[] strokes = new StrokesRenderer[in.readInt()];
        for (int i = 0; i < strokes.length; i++) {
            int color = in.readInt();
            float width = in.readFloat();
            float[] p = new float[in.readInt()];
            for (int j = 0; j < p.length; j++) {
                p[j] = in.readFloat();
            }
            strokes[i] = StrokesRenderer.create(color, width, p);
        }
        return strokes;
    }
}
