/*
 * Callback that receives the packed ARGB colour picked on the hue strip.
 */
package com.pelverix.pdf.reader.util;

/**
 * 取色器的颜色改变监听
 */
public interface OnColorChangeListener {
	void colorChanged(int color);
}
