/*
 * Shows one Page, or a left and right Page side by side, in a horizontally swiping PDFView,
 * merging the page files into one cached PDF before loading it. loadPdf reads the "page", "page2"
 * and "online" arguments and checks that every needed file exists; if one is absent it polls
 * itself again one second later. Each draw records the rendered page size and the factors that map
 * the Page model's coordinates to the screen; link and video overlays and the right-page tap
 * mapping reuse these. A tap is tried against left-page links, then left-page videos, then the
 * right page's hotspots, and a tap nothing handles goes to callback.
 */
package com.maven.mavenflip.view.fragment

import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfFileExecute
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.model.Video
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs

class PdfViewLandscapeFragment : PdfViewFragment() {

    /**
     * Lazy and read through requireView, so it may only be touched after onCreateView has returned
     * the inflated layout.
     */
    private val pdfView: PDFView by lazy {
        requireView().findViewById(R.id.readerPdfView)
    }

    override val progress: ProgressBar by lazy { requireView().findViewById(R.id.pdfViewProgress) }

    /**
     * Rendered page size in screen pixels from the latest onDraw; clickInDoublePageRight relies on
     * it, so taps mapped before the first draw see zero.
     */
    private var pageHeight: Float = 0f
    private var pageWidth: Float = 0f

    /**
     * Screen pixels per Page model unit, recomputed on every draw.
     */
    private var factorX = 0f
    private var factorY = 0f

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_pdf_view, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the document is rebuilt each time the fragment returns to the
        // foreground.
        loadPdf()
    }

    private fun mergePdf(ut: PDFMergerUtility, path: String): File {
        val output = File(requireActivity().externalCacheDir, path)

        // The output name is the cache key: an existing file is returned as is and ut is never
        // merged.
        if (!output.exists()) {
            try {
                FileOutputStream(output).use { fileOutputStream ->
                    ut.destinationStream = fileOutputStream
                    ut.mergeDocuments(MemoryUsageSetting.setupTempFileOnly())
                }
            } catch (e: Exception) {
                // A partial merge is not kept to be reused.
                output.delete()
                throw e
            }
        }
        return output
    }

    override fun loadPdf() {
        val listPdf = arrayListOf<String>()
        val pdfMerger = PDFMergerUtility()

        // "page2" is optional; without it only the left page is shown.
        val model = requireArguments().getSerializable("page") as Page
        val model2 = requireArguments().getSerializable("page2") as Page?
        val isOnline = requireArguments().getBoolean("online", false)
        progress.visibility = View.VISIBLE

        pdfView.maxZoom = 10.0f

        val file =
            File(if (isOnline) PdfFileExecute.getPdfPathTemporary(requireContext(), model.pdf) else PdfFileExecute.getPdfPath(context, model.pdf, model.ed))

        // Ends at 2 exactly when every needed file exists: the left file counts once, and the
        // right file counts once, or the elvis branch counts it when there is no second Page.
        var countPdf = 0
        if (file.exists()) {
            countPdf++
            listPdf.add(0, PdfFileExecute.extractFileName(file.absolutePath))
            pdfMerger.addSource(file)
        }

        model2?.let { nonNullModel2 ->
            val file2 =
                File(if (isOnline) PdfFileExecute.getPdfPathTemporary(requireContext(), nonNullModel2.pdf) else PdfFileExecute.getPdfPath(context, nonNullModel2.pdf, model.ed))
            if (file2.exists()) {
                countPdf++
                listPdf.add(1, PdfFileExecute.extractFileName(file2.absolutePath))
                pdfMerger.addSource(file2)
            }
        } ?: countPdf++

        if (countPdf == 2) {
            // For "a.pdf" and "b.pdf" this gives "a.pdf_b.pdf", then "a_b" after stripping, then
            // "a_b.pdf"; with one file, "a.pdf" stays "a.pdf".
            val nameMerge = listPdf.joinToString(separator = "_").replace(".pdf", "") + ".pdf"
            val mergeFile = mergePdf(pdfMerger, nameMerge)

            pdfView.fromStream(FileInputStream(mergeFile)).also {
                it.pageFitPolicy(FitPolicy.BOTH)
                if (listPdf.size == 1)
                    it.pages(0)
                else
                    it.pages(0, 1)
            }.also {
                // The listener always reports the tap as consumed; the inner result only decides
                // whether callback is told.
                it.swipeHorizontal(true).onTap { e ->
                    val pos = withinLink(e.x, e.y)
                    if (pos != null) {
                        // pos is used as an index into the left Page's links, so withinLink must
                        // answer in that list's order.
                        val href = model.links[pos].href
                        openLink(href)
                        true
                    } else {
                        val pos2 = withinVideo(e.x, e.y)
                        if (pos2 != null) {
                            val video = model.videos[pos2]
                            openVideo(model, video)
                            true
                        } else if (model2 != null) {
                            // Reached only when neither left-page links nor videos were hit.
                            processClickDoublePageRight(model2, pdfView, e)
                        } else {
                            false
                        }
                    }.also { result ->
                        if (result == false) callback?.onTap()
                    }
                    true
                }.onDraw { canvas, pageWidth0, pageHeight0, _ ->
                    pageHeight = pageHeight0
                    pageWidth = pageWidth0
                    // When the view is taller than the page, the page dimensions are divided by
                    // the current zoom, and the unused height is kept in diffHeight; otherwise the
                    // factors use the raw size and diffHeight is 0.
                    if (pdfView.height > pageHeight0) {
                        factorX = pageWidth0 / pdfView.zoom / model.width
                        factorY = pageHeight0 / pdfView.zoom / model.height

                        diffHeight = pdfView.height - pageHeight0
                    } else {
                        factorX = pageWidth0 / model.width
                        factorY = pageHeight0 / model.height

                        diffHeight = 0f
                    }

                    setLinks(canvas, model.links, factorX, factorY)
                    setVideos(canvas, model.videos, factorX, factorY)

                    // The second page's videos are drawn shifted right by one page width; taps on
                    // them go through processClickDoublePageRight, so the left page's rects stay.
                    model2?.let { nonNullModel2 ->
                        val leftVideosRect = videosRect
                        setVideos(canvas, nonNullModel2.videos, factorX, factorY, pageWidth0)
                        videosRect = leftVideosRect
                    }
                }.onLoad {
                    // Night mode and annotation rendering are applied here, after the document has
                    // loaded, and only then is the spinner hidden.
                    pdfView.setNightMode(nightMode)
                    pdfView.enableAnnotationRendering(true)
                    progress.visibility = View.GONE
                }.load()
            }
        } else if (isAdded) {
            // Retries loadPdf after one second; the task cancels its own timer on the first run,
            // so each attempt fires once, and nothing is rescheduled once the fragment is
            // detached.
            val timer = Timer("timerLoadPdf", false)
            val timerTask = object : TimerTask() {
                override fun run() {
                    timer.cancel()
                    if (isAdded)
                        requireActivity().runOnUiThread {
                            loadPdf()
                        }
                }
            }
            timer.schedule(timerTask, 1000)
            this.timerTask = timerTask
        }
    }

    private fun processClickDoublePageRight(
        model: Page,
        imgView: PDFView,
        e: MotionEvent
    ): Boolean {
        // Links win over videos and videos over galleries; a gallery hit only consumes the tap and
        // opens nothing.
        var find = false

        model.links?.let {
            for ((index, link) in it.withIndex()) {
                val realRect = RectF(
                    link.x.toFloat(),
                    link.y.toFloat(),
                    link.x.toFloat() + link.width,
                    link.y.toFloat() + link.height
                )

                find = clickInDoublePageRight(imgView, e.x, e.y, realRect, model)
                if (find) {
                    val href = model.links[index].href
                    openLink(href)
                    break
                }
            }
        }

        if (!find)
            model.videos?.let {
                for ((i, video) in it.withIndex()) {
                    val rect = RectF(
                        video.x.toFloat(),
                        video.y.toFloat(),
                        video.x.toFloat() + video.width,
                        video.y.toFloat() + video.height
                    )

                    find = clickInDoublePageRight(imgView, e.x, e.y, rect, model)
                    if (find) {
                        val href = model.videos[i].href.split("=")
                        if (href.isNotEmpty()) {
                            openVideo(model, video)
                        }
                        break
                    }
                }
            }

        if (!find)
            model.galleries?.let {
                for (gallery in it) {
                    val rect = RectF(
                        gallery.x.toFloat(),
                        gallery.y.toFloat(),
                        gallery.x.toFloat() + gallery.width,
                        gallery.y.toFloat() + gallery.height
                    )

                    find = clickInDoublePageRight(imgView, e.x, e.y, rect, model)
                    if (find) break
                }
            }

        return find
    }

    // Maps a touch on the double-page view to the right page's coordinates and tests it against the rect
    private fun clickInDoublePageRight(
        imgView: PDFView,
        xTouch: Float,
        yTouch: Float,
        realRect: RectF,
        model: Page
    ): Boolean {

        // Multiplying and then dividing by scale cancels out, so the tested point is clickX times
        // model.width and clickY times model.height.
        val scale = 100f
        var clickX = 0f

        // If both pages side by side are wider than the view, the horizontal scroll is added back.
        // For example, pageWidth 500, view width 800, touch x 400 and offset -200 give 600 ≥ 500,
        // so clickX = 600 / 500 − 1 = 0.2.
        if ((pageWidth * 2f) > imgView.width) {
            if (xTouch + abs(imgView.currentXOffset) >= ((pageWidth * 2f) / 2f)) {
                clickX = ((xTouch + abs(imgView.currentXOffset)) / ((pageWidth * 2f) / 2f)) - 1
            }
        } else {
            // Both pages fit, so the right page starts at the view's middle (integer half). For
            // example, width 800, offset 0 and x 600 give (600 − 400) / (800 − 400) = 0.5. Touches
            // left of the middle keep clickX at 0.
            val middle = imgView.width / 2
            if (xTouch >= middle && xTouch < imgView.width - imgView.currentXOffset) {
                clickX =
                    (xTouch - middle) / ((imgView.width - imgView.currentXOffset) - middle)
            }
        }

        var clickY = 0f
        // A page no taller than the view is measured against the view height; a taller one adds
        // back the vertical scroll and divides by the page height.
        if (imgView.height >= pageHeight) {
            clickY = (yTouch / imgView.height)
        } else {
            clickY = (yTouch + abs(imgView.currentYOffset)) / pageHeight
        }

        return realRect.contains(
            ((clickX * scale) * model.width) / scale,
            ((clickY * scale) * model.height) / scale,
        )
    }
}
