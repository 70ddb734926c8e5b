// Stand-in for AndroidPdfViewer's listener interface of the same name (see PDFView).
package com.github.barteksc.pdfviewer.listener;

/** Called once the document is opened, with the number of pages shown. */
public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
