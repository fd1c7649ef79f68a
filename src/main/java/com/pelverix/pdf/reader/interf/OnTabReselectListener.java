/*
 * Single callback fired when the already-selected tab is tapped again.
 */
package com.pelverix.pdf.reader.interf;

/**
 * 再次点击当前标签
 */
public interface OnTabReselectListener {
	void onTabReselect();
}
