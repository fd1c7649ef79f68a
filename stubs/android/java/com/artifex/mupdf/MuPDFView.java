/* Stands in for the viewer library's page-view interface (MuPDF sample), with the seal calls the code makes. */
package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;

public interface MuPDFView {
	/** Puts a handwriting pad over the page. */
	void addWritePad(Context context);

	/** The page's size on screen, in pixels. */
	Point getPageSize();

	int getCurrentPage();

	/** A rect in the reader's pixels to the page's PDF space (y up: top > bottom). */
	RectF getRealRect(RectF screenRect);

	/** A rect in the page view's own pixels to the page's PDF space. */
	RectF getRealRectTemp(RectF pageRect);
}
