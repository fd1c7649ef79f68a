/* Stands in for the viewer core's outline entry (MuPDF's OutlineItem): level, title, 0-based page. */
package com.artifex.mupdf;

public class OutlineItem {
	public final int level;
	public final String title;
	public final int page;

	public OutlineItem(int level, String title, int page) {
		this.level = level;
		this.title = title;
		this.page = page;
	}
}
