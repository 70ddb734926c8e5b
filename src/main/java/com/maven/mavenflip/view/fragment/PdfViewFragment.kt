/*
 * Shows one PDF page in a PDFView and draws link rectangles and video icons over it, scaling them
 * from page coordinates. Taps go to a link, then a video, then the listener. onCreateView starts
 * the icon fetch. onResume calls downloadPdf, which downloads a missing online file and then calls
 * loadPdf, or otherwise leaves loading to loadPdf directly. Each draw rebuilds linksRect and
 * videosRect, and onTap hit-tests against those lists. A missing file or a load error schedules a
 * one-second retry in timerTask, which onPause cancels. setProperties must run before the first
 * tap, because callback is lateinit.
 */
package com.maven.mavenflip.view.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.github.barteksc.pdfviewer.PDFView
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfFileExecute
import com.maven.mavenflip.model.Link
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.model.Video
import com.maven.mavenflip.util.ImageLoader
import com.maven.mavenflip.view.activity.PdfDownloadCallback
import com.maven.mavenflip.view.activity.VideoActivity
import java.io.File
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Open so that subclasses can replace the hit-testing, the video drawing (which takes an optional
 * horizontal offset), the loading and the progress view.
 */
open class PdfViewFragment : Fragment() {

    /**
     * Used for taps, long taps and anchor links; reading it before setProperties throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var callback: OnPdfReaderListener
    /**
     * Rebuilt by setLinks on every draw in the same order as page.links, so an index from
     * withinList is also an index into page.links; it stays null until the first draw of a page
     * that has links or videos.
     */
    var linksRect: ArrayList<RectF>? = null
    var videosRect: ArrayList<RectF>? = null
    /**
     * Keyed by the last path segment of the icon URL, so two icon URLs ending in the same file
     * name share one bitmap.
     */
    private var iconsVideo : MutableMap<String, Bitmap> = mutableMapOf()
    /**
     * Holds at most one pending loadPdf retry; it is cancelled before a new one is scheduled.
     */
    var timerTask: TimerTask? = null
    /**
     * Lazy lookups use requireView, so they only work once onCreateView has returned a view.
     */
    private val pdfView: PDFView by lazy { requireView().findViewById(R.id.readerPdfView) }
    /**
     * Set in onDraw to the spare vertical space when the view is taller than the page, otherwise
     * 0.
     */
    var diffHeight: Float? = null
    private val txtMessage: TextView by lazy { requireView().findViewById(R.id.pdfViewMessage) }

    var nightMode: Boolean = false
    open val progress: ProgressBar by lazy { requireView().findViewById(R.id.pdfViewProgress) }

    fun setProperties(callback: OnPdfReaderListener,nightMode: Boolean) {
        this.callback = callback
        this.nightMode = nightMode
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Icons are fetched off the main thread into iconsVideo, and the page is redrawn with them.
        // page2 icons go into the same cache.
        var page = requireArguments().getSerializable("page") as Page
        var page2 = requireArguments().getSerializable("page2") as Page?

        GlobalScope.launch(Dispatchers.Main) {
            loadIconsVideo(page)
            if(page2 != null) {
                 loadIconsVideo(page2)
            }
            // Forces a redraw so that icons fetched after the first draw appear.
            view?.findViewById<View>(R.id.readerPdfView)?.invalidate()
        }

        return inflater.inflate(R.layout.fragment_pdf_view, container, false)
    }

    override fun onResume() {
        super.onResume()
        // downloadPdf returns true whenever it took charge of an online page, even while a
        // download is still running.
        if (!downloadPdf())
            loadPdf()
    }

    override fun onPause() {
        super.onPause()

        Log.d("pdfViewFragment", "ONPAUSE")

        timerTask?.cancel()
    }

    private suspend fun loadIconsVideo(page: Page) {

        // Icons are fetched one after another, not in parallel.
        page.videos.forEach() { video ->
            if (!video.icon.isNullOrEmpty()) {

                val name = extractFileName(video.icon)

                // Names already cached are skipped, so a page shown again fetches nothing.
                if(iconsVideo[name] == null) {

                    // An icon that cannot be fetched is not drawn; its hotspot still works.
                    withContext(Dispatchers.Default) {

                        // runCatching turns a malformed URL or a failed read into null.
                        runCatching { ImageLoader.readBitmapFromNetwork(URL(video.icon)) }.getOrNull()
                    }?.let { bmp -> iconsVideo[name] = bmp }
                }
            }
        }
    }

    private fun extractFileName(fullPath: String): String {
        val list = fullPath.split("/")
        return list[list.size - 1]
    }

    private fun downloadPdf(): Boolean {
        if (requireArguments().getBoolean("online", false)) {
            var page = requireArguments().getSerializable("page") as Page
            // A spread's right page is fetched as well; the landscape fragment waits for both.
            val context = requireContext().applicationContext
            (requireArguments().getSerializable("page2") as Page?)?.pdf?.let { pdf2 ->
                if (!File(PdfFileExecute.getPdfPathTemporary(context, pdf2)).exists())
                    // Fire-and-forget: its completion does not call loadPdf here.
                    GlobalScope.async { PdfFileExecute().downloadPdf(context, pdf2, PdfDownloadCallback(), page.ed, true).run() }
            }
            if (!page.pdf.isNullOrEmpty()) {
                var path = PdfFileExecute.getPdfPathTemporary(requireContext(), page.pdf!!)
                if (File(path).exists())
                    // The file is already on disk, so it is shown without a download.
                    loadPdf()
                else {
                    txtMessage.visibility = View.GONE
                    progress.visibility = View.VISIBLE
                    progress.bringToFront()
                    GlobalScope.async {
                        PdfFileExecute().downloadPdf(requireContext(), page.pdf, object : PdfFileExecute.DownloadPdfDelegate {
                            override fun Downloaded(localPath: String) {
                                print("downloaded ${page.pdf}")
                                // Views are touched here, so the reload is posted to the UI
                                // thread.
                                requireActivity().runOnUiThread({ loadPdf() })

                            }

                            override fun DownloadError() {
                                print("DownloadError ${page.pdf}")
                                activity?.runOnUiThread {
                                    txtMessage.visibility = View.VISIBLE
                                    progress.visibility = View.GONE
                                }
                            }
                        },
                            page.ed, true).run()
                    }
                }
                // Returning true keeps onResume from calling loadPdf on a file that does not yet
                // exist.
                return true
            }
        }
        return false
    }

    open fun loadPdf() {

        var page = requireArguments().getSerializable("page") as Page
        var online: Boolean = requireArguments().getBoolean("online", false)
        var path: String

        // Online pages read the temporary download path; offline pages read the per-edition path.
        if (!page.pdf.isNullOrEmpty()) {
            path = if (online)
                PdfFileExecute.getPdfPathTemporary(requireContext(), page.pdf!!)
            else
                PdfFileExecute.getPdfPath(context, page.pdf!!, page.ed)

            // The spinner stays up until onLoad hides it.
            txtMessage.visibility = View.GONE
            progress.visibility = View.VISIBLE
            progress.bringToFront()

            try {
                val file = File(path)
                if (file.exists()) {

                    pdfView.maxZoom = 10f
                    pdfView
                        .fromFile(file)
                        .onDraw { canvas, pageWidth, pageHeight, displayedPage ->
                            if (page.links.size > 0 || page.videos.size > 0) {

                                // Scale factors from page coordinates to the rendered page size
                                var factorX: Float
                                var factorY: Float
                                // Example: page.width 600, pageWidth 1200 and zoom 1 give factorX
                                // 2, so a link at x 100 is drawn at 200.
                                if (pdfView.height > pageHeight) {
                                    factorX = pageWidth / pdfView.zoom / page.width
                                    factorY = pageHeight / pdfView.zoom / page.height
                                    diffHeight = pdfView.height - pageHeight
                                } else {
                                    factorX = pageWidth / page.width
                                    factorY = pageHeight / page.height
                                    diffHeight = 0f
                                }
                                // Both calls replace their rectangle lists, so rectangles from an
                                // earlier draw are dropped.
                                this.setLinks(canvas, page.links, factorX, factorY)
                                this.setVideos(canvas, page.videos, factorX, factorY)
                             }
                        }
                        .onLongPress {
                            callback.onLongTap()
                        }
                        .onTap {
                            // Links are checked first, so a link that overlaps a video wins.
                            var pos = withinLink(it.x, it.y)
                            if (pos == null) {
                                pos = withinVideo(it.x, it.y)
                                if (pos != null) {
                                    var video: Video = page.videos.get(pos)
                                    openVideo(page, video)

                                } else
                                    callback.onTap()
                            } else {
                                val href: String = page.links.get(pos).href
                                openLink(href)
                            }
                            // Returning true marks the tap as handled.
                            true
                        }
                        .onError {
                            // Replaces any pending retry with a new one that reloads after 1000
                            // ms, with no limit on attempts.
                            timerTask?.cancel()

                            val timer = Timer("timerLoadPdf", false)
                            // The task cancels its own Timer, so its non-daemon thread ends after
                            // a single run.
                            timerTask = timer.schedule(1000, {
                                timer.cancel()
                                // activity?. skips the reload when the fragment is no longer
                                // attached.
                                this@PdfViewFragment.activity?.runOnUiThread {
                                    loadPdf()
                                }
                            })

                            Log.e("Debug", "PdfViewFragment::onError::" + it.message)
                        }
                        .onLoad {
                            progress.visibility = View.GONE
                            txtMessage.visibility = View.GONE
                            pdfView.setNightMode(nightMode)
                            pdfView.enableAnnotationRendering(true)
                            Log.d("Debug", "PdfViewFragment::onLoad::" + path)
                        }
                        .load()


                } else {
                    // The file is not there yet, for example while a download is running, so
                    // loadPdf polls every second until it appears.
                    Log.d("Debug", "PdfViewFragment::loadPdf::FileNotFoundException:: pathfile=" + path)

                    timerTask?.cancel()

                    val timer = Timer("timerLoadPdf", false)
                    timerTask = timer.schedule(1000, {
                        timer.cancel()
                        this@PdfViewFragment.activity?.runOnUiThread {
                            loadPdf()
                        }
                    })

                }

            } catch (e: Exception) {
                // Any exception while setting up the view shows the message instead of the
                // spinner.
                Log.e("Debug", "PdfViewFragment::loadPdf::error::" + e.message + " pathfile=" + path)
                txtMessage.visibility = View.VISIBLE
                txtMessage.bringToFront()
                progress.visibility = View.GONE
            }
        } else {
            // A page with no PDF name shows the message at once and never retries.
            txtMessage.visibility = View.VISIBLE
            txtMessage.bringToFront()
            progress.visibility = View.GONE
            Log.e("Debug", "PdfViewFragment::PDF NULL")
        }
    }

    /**
     * Draws each link at its scaled position and records its rectangle for withinLink.
     */
    protected fun setLinks(canvas: Canvas, links: List<Link>, factorX: Float, factorY: Float) {
        linksRect = ArrayList()
        links.forEach { link ->
                val paint: Paint = Paint()
                paint.setAntiAlias(true)
                paint.setStrokeWidth(2f)
                paint.setStyle(Paint.Style.STROKE)
                // getColor returns ARGB packed in a signed Int: 0x40FF0000 is positive and gives a
                // filled box, while 0xFFFF0000 is negative and gives an outline in
                // link_border_color.
                if(ContextCompat.getColor(requireContext(),R.color.fill_border_color)> 0) {
                    paint.setStyle(Paint.Style.FILL_AND_STROKE)
                    paint.color = ContextCompat.getColor(requireContext(),R.color.fill_border_color)
                }
                else {
                    paint.setStyle(Paint.Style.STROKE)
                    paint.color = ContextCompat.getColor(requireContext(),R.color.link_border_color)
                }

                // Position and size are scaled separately on each axis, so a page with a different
                // aspect ratio still lines up.
                val x1 = link.x * factorX
                val y1 = link.y * factorY
                val x2 = x1 + (link.width * factorX)
                val y2 = y1 + (link.height * factorY)
                val rect = RectF(x1, y1, x2, y2)

                canvas.drawRect(rect, paint)

                linksRect!!.add(rect)
        }



    }
    /**
     * offsetX shifts only the left edge; the right edge follows it, so the width is kept.
     */
    open fun setVideos(
        canvas: Canvas,
        videos: List<Video>,
        factorX: Float,
        factorY: Float,
        offsetX: Float? = null) {
        val paint: Paint = Paint()
        paint.setAntiAlias(true)
        paint.setStrokeWidth(2f)
        paint.setStyle(Paint.Style.STROKE)
        // A fresh list on each draw keeps indexes aligned with the videos list.
        videosRect = ArrayList()

        videos.forEach() { video ->
            var x1 = video.x * factorX
            if(offsetX != null)
                x1 += offsetX

            val y1 = video.y * factorY
            val x2 = x1 + (video.width * factorX)
            val y2 = y1 + (video.height * factorY)

            val rect = RectF(x1, y1, x2, y2)
            val ic = video.icon
            // An icon is drawn only once it is in iconsVideo. Otherwise only the hit rectangle is
            // recorded.
            if(!ic.isNullOrEmpty())
                // Coordinates are cut to Int for the bitmap destination rectangle, but the hit
                // rectangle keeps the float values.
                loadImageVideo(canvas,ic,x1.toInt(),y1.toInt(),x2.toInt(),y2.toInt())

            videosRect!!.add(rect)
        }
    }












    /**
     * Draws the cached bitmap for this icon name stretched over the rectangle, and draws nothing
     * if the fetch has not finished or failed.
     */
    private fun loadImageVideo(
        canvas: Canvas,
        icon: String,
        x1: Int,
        y1: Int,
        x2:Int,
        y2: Int) {

        val name = extractFileName(icon)

        val bmp = iconsVideo[name]

        if(bmp !=null) {
            canvas.drawBitmap(bmp, null, Rect(x1, y1, x2, y2), null)
        }
    }














    /**
     * Converts a view tap into canvas coordinates by removing PDFView's current scroll offsets,
     * then returns the first rectangle that contains the point, edges included.
     */
    open fun withinList(list:ArrayList<RectF>, x: Float, y:Float): Int? {
        var x = x - pdfView.currentXOffset
        var y = y - pdfView.currentYOffset


        list.forEachIndexed { index, rect ->
            if (x >= rect.left && x <= rect.right && y >= rect.top && y <= rect.bottom) {
                // A non-local return that leaves withinList as soon as a rectangle matches.
                return index
            }
        }

        return null
    }

    /**
     * Returns null before the first draw, so the tap falls through to callback.onTap.
     */
    open fun withinVideo(x: Float, y:Float): Int? {
        if (videosRect != null)
            return withinList(videosRect!!, x, y)
        return null
    }
    open fun withinLink(x: Float, y:Float): Int? {
        if (linksRect != null)
            return withinList(linksRect!!, x, y)
        return null
    }

    /**
     * Passes the page's cd and ed, along with the video's fields, to VideoActivity as extras.
     */
    open fun openVideo(page: Page, video: Video) {
        var bd = Bundle()
        val i = Intent(context, VideoActivity::class.java)
        bd.putInt("id_video", video.dbId)
        bd.putString("cd", page.cd)
        bd.putString("ed", page.ed)
        bd.putString("video_id", video.video_id)
        bd.putInt("online", video.online)
        bd.putString("href", video.href)

        i.putExtras(bd)

        requireContext().startActivity(i)
    }


    /**
     * For example, "anch12" navigates to 12 and "anch0" does nothing. A suffix that is not a
     * number makes toInt throw NumberFormatException. Any other href opens with ACTION_VIEW.
     */
    open fun openLink(href: String) {
        if (href.startsWith("anch")) {
            val str = href.removePrefix("anch")
            val number: Int = str.toInt()
            if (number > 0)
                callback.navigate(number)
        } else {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(href))
            // context?. skips the launch when the fragment is detached.
            context?.startActivity(i)
        }
    }

    /**
     * Implemented by the host, which receives page navigation and taps that hit neither a link nor
     * a video.
     */
    interface OnPdfReaderListener {
        fun navigate(pageId: Int)
        fun onLongTap()
        fun onTap()
    }
}
