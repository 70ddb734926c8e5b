// Stand-in for AndroidPdfViewer's com.github.barteksc.pdfviewer.PDFView (a pdfium-based renderer that
// cannot run here): only the members the reader fragments call. load() opens the document with
// pdfbox-android and reports onError or onLoad; the view draws each shown page as a plain rectangle
// of the page's size (white, or dark in night mode) and calls onDraw for the current page; taps and
// long presses reach onTap / onLongPress.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnDrawListener;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnLongPressListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import java.io.File;
import java.io.InputStream;

public class PDFView extends View {

    private float maxZoom = 3f;
    /**
     * Fixed at 1, so getZoom always gives 1 and pages are never magnified in this stub, unlike the
     * library's view, which changes its zoom on pinch and double tap.
     */
    private final float zoom = 1f;
    private float currentXOffset, currentYOffset;
    private boolean nightMode;
    private Configurator configurator;
    /** Sizes (in PDF points) of the pages shown, in order; null until a document is loaded. */
    private float[][] pageSizes;
    private final Paint paint = new Paint();
    private final GestureDetector gestures;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return configurator != null && configurator.onTap != null && configurator.onTap.onTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (configurator != null && configurator.onLongPress != null) configurator.onLongPress.onLongPress(e);
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file, null);
    }

    public Configurator fromStream(InputStream stream) {
        return new Configurator(null, stream);
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    /**
     * Here the value is only kept for getMaxZoom; since the zoom never changes, it limits nothing.
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public float getZoom() {
        return zoom;
    }

    public float getCurrentXOffset() {
        return currentXOffset;
    }

    public float getCurrentYOffset() {
        return currentYOffset;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        invalidate();
    }

    /** Annotations are not drawn by this placeholder renderer. */
    public void enableAnnotationRendering(boolean annotationRendering) {
    }

    /** The scale of a page of size w x h into this view, after the fit policy. */
    private float scale(float w, float h) {
        FitPolicy fit = configurator.fitPolicy;
        if (fit == FitPolicy.HEIGHT) return getHeight() / h;
        if (fit == FitPolicy.BOTH) return Math.min(getWidth() / w, getHeight() / h);
        return getWidth() / w;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.GRAY);
        if (pageSizes == null || getWidth() == 0 || getHeight() == 0) return;
        boolean horizontal = configurator.swipeHorizontal;
        float contentW = 0, contentH = 0;
        float[][] scaled = new float[pageSizes.length][];
        for (int i = 0; i < pageSizes.length; i++) {
            float s = scale(pageSizes[i][0], pageSizes[i][1]);
            scaled[i] = new float[]{pageSizes[i][0] * s * zoom, pageSizes[i][1] * s * zoom};
            contentW = horizontal ? contentW + scaled[i][0] : Math.max(contentW, scaled[i][0]);
            contentH = horizontal ? Math.max(contentH, scaled[i][1]) : contentH + scaled[i][1];
        }
        // Content smaller than the view is centred, as the renderer does; larger content starts at 0.
        currentXOffset = contentW < getWidth() ? (getWidth() - contentW) / 2 : 0;
        currentYOffset = contentH < getHeight() ? (getHeight() - contentH) / 2 : 0;
        paint.setColor(nightMode ? Color.rgb(32, 32, 32) : Color.WHITE);
        float x = currentXOffset, y = currentYOffset;
        for (float[] page : scaled) {
            canvas.drawRect(x, y, x + page[0], y + page[1], paint);
            if (horizontal) x += page[0];
            else y += page[1];
        }
        if (configurator.onDraw != null) {
            int saved = canvas.save();
            canvas.translate(currentXOffset, currentYOffset);
            configurator.onDraw.onLayerDrawn(canvas, scaled[0][0], scaled[0][1], 0);
            canvas.restoreToCount(saved);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps and long presses are handled here; unlike the library's view, drags, flings
        // and pinches neither scroll nor zoom, so the offsets change only when onDraw recentres
        // the content.
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /** The settings of one document load, chained by the callers and applied by load(). */
    public class Configurator {
        private final File file;
        private final InputStream stream;
        private int[] pages;
        private FitPolicy fitPolicy = FitPolicy.WIDTH;
        private boolean swipeHorizontal;
        private OnDrawListener onDraw;
        private OnLoadCompleteListener onLoad;
        private OnErrorListener onError;
        private OnTapListener onTap;
        private OnLongPressListener onLongPress;

        private Configurator(File file, InputStream stream) {
            this.file = file;
            this.stream = stream;
        }

        public Configurator pages(int... pageNumbers) {
            this.pages = pageNumbers;
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy policy) {
            this.fitPolicy = policy;
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            this.swipeHorizontal = horizontal;
            return this;
        }

        public Configurator onDraw(OnDrawListener listener) {
            this.onDraw = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoad = listener;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            this.onError = listener;
            return this;
        }

        public Configurator onTap(OnTapListener listener) {
            this.onTap = listener;
            return this;
        }

        public Configurator onLongPress(OnLongPressListener listener) {
            this.onLongPress = listener;
            return this;
        }

        /** Opens the document; onError gets what went wrong, otherwise onLoad the number of pages shown. */
        public void load() {
            // This stub opens and measures the document synchronously on the calling thread, so
            // onLoad or onError has already run when load() returns; the library decodes on a
            // background task and reports later.
            configurator = this;
            pageSizes = null;
            float[][] sizes;
            try {
                PDFBoxResourceLoader.init(getContext().getApplicationContext());
                try (PDDocument doc = file != null ? PDDocument.load(file) : PDDocument.load(stream)) {
                    int count = doc.getNumberOfPages();
                    int[] shown = pages;
                    if (shown == null) {
                        shown = new int[count];
                        for (int i = 0; i < count; i++) shown[i] = i;
                    }
                    if (shown.length == 0) throw new IllegalArgumentException("no page to show");
                    sizes = new float[shown.length][];
                    for (int i = 0; i < shown.length; i++) {
                        if (shown[i] < 0 || shown[i] >= count)
                            throw new IllegalArgumentException("no page " + shown[i] + " in a document of " + count);
                        PDRectangle box = doc.getPage(shown[i]).getMediaBox();
                        sizes[i] = new float[]{box.getWidth(), box.getHeight()};
                    }
                } finally {
                    if (stream != null) stream.close();
                }
            } catch (Throwable t) {
                invalidate();
                if (onError != null) onError.onError(t);
                return;
            }
            pageSizes = sizes;
            invalidate();
            if (onLoad != null) onLoad.loadComplete(sizes.length);
        }
    }
}
