// Stand-in for AndroidPdfViewer's listener interface of the same name (see PDFView).
package com.github.barteksc.pdfviewer.listener;

import android.graphics.Canvas;

/** Called after a page is drawn, on a canvas placed at the page's top left corner. */
public interface OnDrawListener {
    void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
