// Stand-in for AndroidPdfViewer's listener interface of the same name (see PDFView).
package com.github.barteksc.pdfviewer.listener;

import android.view.MotionEvent;

/** Called on a long press. */
public interface OnLongPressListener {
    void onLongPress(MotionEvent e);
}
