// Stand-in for AndroidPdfViewer's com.github.barteksc.pdfviewer.util.FitPolicy (see PDFView).
package com.github.barteksc.pdfviewer.util;

/** How a page is scaled into the view: to its width, its height, or whole inside it. */
public enum FitPolicy { WIDTH, HEIGHT, BOTH }
