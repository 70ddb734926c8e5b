// Stand-in for AndroidPdfViewer's listener interface of the same name (see PDFView).
package com.github.barteksc.pdfviewer.listener;

/** Called when the document cannot be opened. */
public interface OnErrorListener {
    void onError(Throwable t);
}
