// Stand-in for AndroidPdfViewer's listener interface of the same name (see PDFView).
package com.github.barteksc.pdfviewer.listener;

import android.view.MotionEvent;

/** Called on a single tap; returns whether the tap was handled. */
public interface OnTapListener {
    boolean onTap(MotionEvent e);
}
