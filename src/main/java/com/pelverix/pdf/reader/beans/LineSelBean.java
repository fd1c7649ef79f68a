/*
 * Holds one line-width option as a name, a bitmap and a width kept as a String, with plain getters
 * and setters and no checks.
 */
package com.pelverix.pdf.reader.beans;

import android.graphics.Bitmap;

/**
 * 画笔粗细选项
 */
public class LineSelBean {
    private String name;
    private Bitmap bitmap;
    private String width;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }
}
