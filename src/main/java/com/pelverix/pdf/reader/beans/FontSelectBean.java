/*
 * Holds one font entry for a font picker: its name, a checked flag kept as an int, and whether the
 * font was downloaded.
 */
package com.pelverix.pdf.reader.beans;

public class FontSelectBean {
    String FontName;//字体

    int checked;//是否被选中的

    boolean isDownFont;//是否是下载字体

    public String getFontName() {
        return FontName;
    }

    public void setFontName(String fontName) {
        FontName = fontName;
    }

    public int getChecked() {
        return checked;
    }

    public void setChecked(int checked) {
        this.checked = checked;
    }

    public boolean isDownFont() {
        return isDownFont;
    }

    public void setDownFont(boolean downFont) {
        isDownFont = downFont;
    }
}
